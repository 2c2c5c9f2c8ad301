/*
 * Runs the notification example end to end against a GreenMail SMTP server. All input is given as
 * flat properties: a mail definition, the recipient, process, activity and process data entries,
 * and user full names.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class NotificationExampleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    @Test
    public void definitionWithBlankTemplateTakesPathFromProcessData() throws Exception {
        File template = folder.newFile("mail.html");
        FileUtils.writeStringToFile(template, "@processname@: @activityname@ for @taskUsers@", "UTF-8");
        Properties input = new Properties();
        // The blank template path makes the create condition take its template from the
        // processdata.EmailTemplatePathCreate entry set below.
        input.setProperty("definition.templatePath", "");
        input.setProperty("definition.subject", "Approve it");
        input.setProperty("definition.conditionType", "create");
        input.setProperty("recipient", "jan@localhost");
        input.setProperty("process.id", "e1");
        input.setProperty("process.name", "Order 7");
        input.setProperty("process.definition", "order");
        input.setProperty("activity.id", "e1a");
        input.setProperty("activity.type", "approve");
        input.setProperty("activity.name", "Approve");
        input.setProperty("activity.resource", "jan");
        input.setProperty("processdata.EmailTemplatePathCreate", template.getPath());
        // The activity's resource name is looked up here to fill @taskUsers@ with the full name.
        input.setProperty("user.jan", "Jan Kowalski");

        // The Spring context is started after the input is built and before sending.
        new ClassPathXmlApplicationContext("applicationContext.xml");
        NotificationExample.send(input);
        // Waits up to five seconds, because delivery need not finish within the send call.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Approve it", message.getSubject());
        assertEquals("Order 7: Approve for Jan Kowalski", ((String) message.getContent()).trim());
    }
}
