package com.quickblox.module.chat.model;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * Flat key/value extension carried by a presence: &lt;element xmlns="namespace"&gt;&lt;key&gt;value&lt;/key&gt;...
 */
public class PresenceExtension extends DefaultPacketExtension {

    /**
     * elementName and namespace form the wrapping element. Entries are added with
     * DefaultPacketExtension.setValue.
     */
    public PresenceExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }
}
