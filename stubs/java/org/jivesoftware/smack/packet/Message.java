/*
 * Stand-in for Smack 3.2.1's org.jivesoftware.smack.packet.Message, written anew for this project
 * (no Smack source copied). The chat SDK (com.quickblox) was built on a Smack whose Message.Type also has the
 * four call-signalling types qbvideochat_call, qbvideochat_acceptCall, qbvideochat_rejectCall and
 * qbvideochat_cancelCall; no served Smack has them. This class sits in the stubs/java source root,
 * so it lands in target/classes and is loaded ahead of the one in smack-3.2.1.jar.
 *
 * It has the members that the project's code and the classes of smack-3.2.1 and smackx-3.2.1 call
 * on Message (listed with javap -c): the three constructors, type, bodies and subjects (with their
 * languages), thread, language and toXML. Everything else comes from Packet.
 */
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

    /**
     * The XMPP message types plus the SDK's call types. The wire carries the constant's name, and
     * PacketParserUtils reads it back with fromString.
     */
    public enum Type {
        normal, chat, groupchat, headline, error,
        qbvideochat_call, qbvideochat_acceptCall, qbvideochat_rejectCall, qbvideochat_cancelCall;

        /** An unknown or missing type reads as normal. */
        public static Type fromString(String name) {
            try {
                return valueOf(name);
            } catch (RuntimeException e) {
                return normal;
            }
        }
    }

    /** One body text and its language; returned by addBody. */
    public static class Body {
        /**
         * Unlike Smack's Body, this one offers no getLanguage or getMessage to read it back.
         */
        private final String language;
        private final String message;

        private Body(String language, String message) {
            this.language = language;
            this.message = message;
        }
    }

    /** One subject text and its language; returned by addSubject. */
    public static class Subject {
        private final String language;
        private final String subject;

        private Subject(String language, String subject) {
            this.language = language;
            this.subject = subject;
        }
    }

    private Type type = Type.normal;
    private String thread;
    private String language;
    private final Map<String, Body> bodies = new LinkedHashMap<String, Body>();
    private final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = bodies.get(languageOrDefault(language));
        return body == null ? null : body.message;
    }

    /** Sets the body in the message's own language; null removes it. */
    public void setBody(String body) {
        if (body == null) {
            bodies.remove(languageOrDefault(null));
        } else {
            addBody(null, body);
        }
    }

    public Body addBody(String language, String body) {
        Body added = new Body(languageOrDefault(language), body);
        bodies.put(added.language, added);
        return added;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = subjects.get(languageOrDefault(language));
        return subject == null ? null : subject.subject;
    }

    /** Sets the subject in the message's own language; null removes it. */
    public void setSubject(String subject) {
        if (subject == null) {
            subjects.remove(languageOrDefault(null));
        } else {
            addSubject(null, subject);
        }
    }

    public Subject addSubject(String language, String subject) {
        Subject added = new Subject(languageOrDefault(language), subject);
        subjects.put(added.language, added);
        return added;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** A null or empty language means the message's language, else the default one. */
    private String languageOrDefault(String language) {
        if (language != null && language.length() > 0) {
            return language;
        }
        return this.language != null ? this.language : getDefaultLanguage();
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder("<message");
        if (getXmlns() != null) {
            xml.append(" xmlns=\"").append(getXmlns()).append('"');
        }
        if (language != null) {
            xml.append(" xml:lang=\"").append(language).append('"');
        }
        appendAttribute(xml, "id", getPacketID());
        appendAttribute(xml, "to", getTo());
        appendAttribute(xml, "from", getFrom());
        if (type != Type.normal) {
            xml.append(" type=\"").append(type.name()).append('"');
        }
        xml.append('>');

        String ownLanguage = languageOrDefault(null);
        // Texts are written in insertion order, so a text in another language can come before the
        // own-language one. Smack 3.2.1 writes the own-language subject and body first.
        for (Subject subject : subjects.values()) {
            appendText(xml, "subject", subject.language.equals(ownLanguage) ? null : subject.language, subject.subject);
        }
        for (Body body : bodies.values()) {
            appendText(xml, "body", body.language.equals(ownLanguage) ? null : body.language, body.message);
        }
        if (thread != null) {
            appendText(xml, "thread", null, thread);
        }
        if (type == Type.error && getError() != null) {
            xml.append(getError().toXML());
        }
        xml.append(getExtensionsXML());
        return xml.append("</message>").toString();
    }

    private static void appendAttribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    private static void appendText(StringBuilder xml, String element, String language, String text) {
        xml.append('<').append(element);
        if (language != null) {
            xml.append(" xml:lang=\"").append(language).append('"');
        }
        xml.append('>').append(StringUtils.escapeForXML(text)).append("</").append(element).append('>');
    }
}
