/*
 * Builds and sends an HTML mail through Apache Commons Email. The constructor stores recipients,
 * subject and body, attach adds files to the shared HtmlEmail, append grows the body and a
 * counter, and send configures the SMTP server and sends.
 */
package ros;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

public class CMail {

    private static Logger log = Logger.getLogger("CMail");

    String to;
    String cc;
    String subject;
    String message;
    public HtmlEmail email = new HtmlEmail();
    /**
     * Counts the messages merged by append; above 1, the subject gets a suffix such as " (3)".
     */
    int appends = 1;

    public CMail(String to, String subject, String message) {
        log.debug("Name mail to:" + to + " subject:" + subject + " message:" + message);
        this.to = to;
        this.cc = null;
        this.subject = subject;
        this.message = message;
    }

    public CMail(String to, String cc, String subject, String message) {
        log.debug("Name mail to:" + to + " subject:" + subject + " message:" + message + " cc:" + cc);
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.message = message;
    }

    /**
     * An attachment failure is only logged, so send still goes ahead without the file.
     */
    public void attach(String filename, String fieldname, String description) {
        EmailAttachment attachment = new EmailAttachment();
        attachment.setPath(filename);
        attachment.setDisposition(EmailAttachment.ATTACHMENT);
        attachment.setDescription(description);
        attachment.setName(fieldname);
        try {
            email.attach(attachment);
        } catch (EmailException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    /**
     * Returns false instead of throwing on any failure. Authentication is set only for a non-empty
     * user. Recipient lists accept commas or semicolons, so "a,b;c" gives three To entries, and
     * the cc list is split the same way.
     */
    public boolean send(String server, int port, String from, boolean tls, String user, String pass) {
        try {
            if (cc != null && !cc.isEmpty()) {
                log.debug("Sending mail server:" + server + " from:" + from + " to:" + to + " cc:" + cc + " subject:" + subject + " message:" + message);
            } else {
                log.debug("Sending mail server:" + server + " from:" + from + " to:" + to + " subject:" + subject + " message:" + message);
            }
            if (log.isDebugEnabled()) {
                email.setDebug(true);
            }
            if (user.length() > 0) {
                email.setAuthentication(user, pass);
            }
            email.setTLS(tls);
            email.setSmtpPort(port);
            email.setHostName(server);
            to = to.replaceAll(",", ";");
            if (to != null && !to.isEmpty()) {
                String[] t = to.split(";");
                for (String s : t) {
                    log.debug("Setting to:" + s);
                    email.addTo(s);
                }
            }
            if (cc != null && !cc.isEmpty()) {
                cc = cc.replaceAll(",", ";");
                String[] t = cc.split(";");
                for (String s : t) {
                    log.debug("Setting cc to:" + s);
                    email.addCc(s);
                }
            }
            // The sender address is also used as the display name.
            email.setFrom(from, from);
            if (appends == 1) {
                email.setSubject(subject);
            } else {
                email.setSubject(subject + " (" + appends + ")");
            }
            email.setHtmlMsg(message);
            email.send();
            return true;
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
            return false;
        }
    }

    /**
     * Each call increases appends, so a later send shows in the subject how many messages were
     * merged.
     */
    void append(String message) {
        this.appends++;
        this.message = this.message + "\n" + message;

    }
}
