package com.quickblox.module.videochat.model.utils;

import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;

/**
 * Session ids, sender ids, call parameters and hex conversion for the video chat.
 */
public class VideoChatUtils {

    /**
     * A flat child: a name without <, >, / or whitespace, text without <, closed by the same name.
     * Nested, self-closing or attributed children do not match.
     */
    private static final Pattern PARAM = Pattern.compile("<([^<>/\\s]+)>([^<]*)</\\1>");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String generateSessionId() {
        // Random UUID text, 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * XMPPSender puts the session id in the message's thread.
     */
    public static String getSessionID(Message message) {
        return message.getThread();
    }

    /**
     * "<userId>-<appId>@host/resource" gives userId.
     */
    public static int getSenderId(String from) {
        return QBChatUtils.parseQBUser(from);
    }

    /**
     * Reads the flat children of a parameters element, "<e xmlns=..><k>v</k>...</e>", as k to v.
     */
    public static HashMap<String, String> getExtraParams(String xml) {
        HashMap<String, String> params = new HashMap<String, String>();
        Matcher matcher = PARAM.matcher(xml);
        while (matcher.find()) {
            // A repeated name keeps its last value; text is taken as written, entities are not
            // unescaped.
            params.put(matcher.group(1), matcher.group(2));
        }
        return params;
    }

    /**
     * Upper case, no separators: {0x0D, 0xF1} gives "0DF1".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops a negative byte's sign bits: 0xF1 gives F then 1.
            hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * Reads hex digit pairs and skips any other character, so "F5F6" and "xF5xF6" both give
     * {0xF5, 0xF6}.
     */
    public static byte[] fromHexToByteArray(String hex) {
        // Sized for the most pairs the string can hold and trimmed below when characters are
        // skipped. A leftover single digit is dropped: "ABC" gives {0xAB}.
        byte[] bytes = new byte[hex.length() / 2];
        int count = 0;
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            if (digit < 0) {
                continue;
            }
            if (high < 0) {
                high = digit;
            } else {
                bytes[count++] = (byte) ((high << 4) | digit);
                high = -1;
            }
        }
        return count == bytes.length ? bytes : Arrays.copyOf(bytes, count);
    }
}
