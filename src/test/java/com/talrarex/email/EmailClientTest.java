/*
 * Exercises the workflow mail client against a GreenMail SMTP server. A class-wide setup fills the
 * user service and the workflow engine with one invoice process, its variables and two activities.
 * Each test builds a client, fills its template and checks the mail that arrives. Templates are
 * written to a shared temporary folder, with locale variants beside them under a language suffix.
 * Mails go through the buffered sender by default, so the send helper waits for the server's count
 * to grow.
 */
package com.talrarex.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.suncode.pwfl.administration.user.User;
import com.suncode.pwfl.util.ServiceFactory;
import com.suncode.pwfl.util.SpringContext;
import com.suncode.pwfl.workflow.activity.ActivityAssignment;
import com.suncode.pwfl.workflow.activity.ActivityEntity;
import com.suncode.pwfl.workflow.process.ProcessDataService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class EmailClientTest
{
    private static final Locale PL = new Locale("pl");

    /**
     * A class rule keeps one folder for all tests, so tests that write the same template name
     * overwrite each other's file.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh SMTP server is started for each test on GreenMail's test port 3025, the port the
     * client helper passes.
     */
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    @BeforeClass
    public static void fillWorkflow()
    {
        // The Spring context from applicationContext.xml is started before any service below is
        // looked up.
        new ClassPathXmlApplicationContext("applicationContext.xml");
        ServiceFactory.getUserService().addUser(new User("jan", "Jan Kowalski"));
        ServiceFactory.getUserService().addUser(new User("anna", "Anna Nowak"));
        Map<String, Object> variables = new HashMap<>();
        // The angle brackets let a test check that variable values are HTML-escaped in the mail.
        variables.put("amount", "<10>");
        // Calendar months count from zero, so month 11 is December and the mail shows month 12.
        variables.put("due", new GregorianCalendar(2026, 11, 20).getTime());
        // Two user names separated by ';', which the realusername tag turns into both full names
        // joined by ', '.
        variables.put("approver", "jan;anna");
        WorkflowProcess definition = new WorkflowProcess("invoice", Collections.singletonMap("due", new DataField("DATE")));
        Shark.getInstance().addProcess(new WfProcess("p1", definition, variables));
        // A LinkedHashSet keeps the assignment order, which fixes the order of names in the
        // expected text. The activity's resource is blank, so its users come from the assignments.
        Shark.getInstance().addActivity("p1", new ActivityEntity("a1", "", new LinkedHashSet<>(Arrays.asList(
            new ActivityAssignment("jan"), new ActivityAssignment("anna"))), Collections.<String, Object>singletonMap("comment", "ok")));
        Shark.getInstance().addActivity("p1", new ActivityEntity("a2", "jan", null, null));
    }

    @Before
    public void defaultLocale()
    {
        // The locale is reset before each test, because subjects and link texts are expected in
        // English when no send locale is given.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
    }

    private static String template(String name, String content) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        FileUtils.writeStringToFile(file, content, "UTF-8");
        return file.getPath();
    }

    private static EmailClient client(String type, String taskType, String templatePath, String subject, Locale... userLocales)
    {
        return new EmailClient("", "", "localhost", "3025", "", "workflow@localhost", "", "false", "invoice", taskType, type,
            templatePath, subject, "Workflow", "false", "false", null, new HashSet<>(Arrays.asList(userLocales)), "p1", "Invoice 42", "a1");
    }

    /** Sends to jan@localhost and gives the mail that the SMTP server received. */
    private MimeMessage send(EmailClient client, Locale locale)
    {
        // The count before sending is the index of the new message, since earlier mails of the
        // same test are already on the server.
        int received = greenMail.getReceivedMessages().length;
        client.SendEmail("jan@localhost", locale);
        // Waits up to 20 seconds for the total to grow by one, because the buffered sender
        // delivers from its own thread.
        assertTrue(greenMail.waitForIncomingEmail(20000, received + 1));
        return greenMail.getReceivedMessages()[received];
    }

    private static String content(MimeMessage message) throws Exception
    {
        return ((String) message.getContent()).trim();
    }

    @Test
    public void templateAndSubjectFollowNotificationType() throws Exception
    {
        ProcessDataService processData = SpringContext.getBean(ProcessDataService.class);
        processData.setProcessData("invoice", "approve", "EmailTemplatePathCreate", template("create.html", "create"));
        processData.setProcessData("invoice", "approve", "EmailTemplatePathClose", template("close.html", "close"));
        processData.setProcessData("invoice", "approve", "EmailTemplatePathDeadline", template("deadline.html", "deadline"));
        // The process-level entry has an empty task type; the end case below uses it and so gets
        // the close template.
        processData.setProcessData("invoice", "", "EmailTemplatePathClose", template("close.html", "close"));
        String[][] cases = { { "create", "approve", "New task", "create" }, { "close", "approve", "Task finished", "close" },
            { "deadline", "approve", "Task deadline exceeded", "deadline" }, { "end", "", "Process finished", "close" } };
        for (String[] c : cases)
        {
            MimeMessage message = send(client(c[0], c[1], null, null), null);
            assertEquals(c[2], message.getSubject());
            assertEquals(c[3], content(message));
        }
        // A template path and subject given to the client take precedence over the process data
        // entries set above.
        MimeMessage message = send(client("create", "approve", template("own.html", "own"), "Own subject"), null);
        assertEquals("Own subject", message.getSubject());
        assertEquals("own", content(message));
    }

    @Test
    public void prepareContentFillsEveryContent() throws Exception
    {
        String path = template("content.html", "@processtype, @processname, @processstartdate");
        template("content_pl.html", "PL @processtype, @processname, @processstartdate");
        EmailClient client = client("create", "approve", path, "s", PL);
        // The '$' in the process name checks that the replacement text is inserted literally.
        client.prepareContent("p1", "Invoice 42 ($100)", "2026-12-17 09:00");
        assertEquals("p1, Invoice 42 ($100), 2026-12-17 09:00", content(send(client, null)));
        assertEquals("PL p1, Invoice 42 ($100), 2026-12-17 09:00", content(send(client, PL)));
    }

    @Test
    public void prepareTaskContentFillsTagsVariablesAndLinks() throws Exception
    {
        String tags = "@deadlineTime@|@predefined.taskUsers@|@processtype@|@activityname@|@amount@|@due@|@comment@|@realusername_approver@|@link@|@historylink@";
        String path = template("task.html", tags);
        template("task_pl.html", "PL " + tags);
        EmailClient client = client("create", "approve", path, "s", PL);
        client.prepareTaskContent("http://host/", "p1", "a1", "Invoice 42", "2026-12-17", "09:00", "Approve", "90000000");
        // The escaped amount and the formatted due date come from process variables, and the
        // comment comes from the activity's variables.
        String filled = "1.04|Jan Kowalski, Anna Nowak|p1|Approve|&lt;10&gt;|2026-12-20|ok|Jan Kowalski, Anna Nowak|";
        String task = "<a href=http://host/ProcesActivity.do?activityId=a1&processKey=p1>";
        String history = "<a href=http://host/ShowDetailHistory.do?histActivityId=a1&ProcessId=p1>";
        // With a base URL that ends in '/', the links still have a single slash before the page
        // name.
        assertEquals(filled + task + "Go to the task</a>|" + history + "View the task</a>", content(send(client, null)));
        assertEquals("PL " + filled + task + "Przejd\u017a do zadania</a>|" + history + "Zobacz zadanie</a>", content(send(client, PL)));
    }

    @Test
    public void prepareTaskContentOfUnknownProcessStillFillsLinks() throws Exception
    {
        EmailClient client = client("create", "", template("unknown.html", "@amount@|@link@"), "s");
        client.prepareTaskContent(Shark.getInstance().createTransaction(), "http://host", "nope", "", "X", "d", "t", "", "");
        // A process unknown to the engine leaves variable tags as they are. With no activity id,
        // the link points to the process history page. This base URL has no trailing '/', yet the
        // same single slash appears.
        assertEquals("@amount@|<a href=http://host/ShowProcessHistory.do?ProcessId=nope>Go to the process history</a>",
            content(send(client, null)));
    }

    @Test
    public void assignedUsersAreGivenOrResourceOrAssignees() throws Exception
    {
        EmailClient client = client("create", "approve", template("users.html", ""), "s");
        // A given list wins and unknown names in it are dropped. A null list falls back to the
        // activity's resource, then to its assignees in order. A blank activity id yields an empty
        // string.
        assertEquals("Anna Nowak", client.getAssignedUsers(Arrays.asList("anna"), "p1", "a1"));
        assertEquals("Anna Nowak", client.getAssignedUsers(Arrays.asList("gone", "anna"), "p1", "a1"));
        assertEquals("Jan Kowalski", client.getAssignedUsers(null, "p1", "a2"));
        assertEquals("Jan Kowalski, Anna Nowak", client.getAssignedUsers(null, "p1", "a1"));
        assertEquals("", client.getAssignedUsers(null, "p1", ""));
    }

    @Test
    public void bufferedSenderSendsContentOfRecipientLocale() throws Exception
    {
        String path = template("locale.html", "default");
        template("locale_pl.html", "polski");
        EmailClient client = client("create", "approve", path, "Subject", PL, Locale.GERMAN);
        // The recipient locale picks the _pl template. German is among the user locales but has no
        // template file, so the default content is sent.
        MimeMessage message = send(client, PL);
        assertEquals("Workflow <workflow@localhost>", message.getFrom()[0].toString());
        assertEquals("Subject", message.getSubject());
        assertTrue(message.getContentType().startsWith("text/html"));
        assertEquals("polski", content(message));
        assertEquals("default", content(send(client, Locale.GERMAN)));
    }

    @Test
    public void directSendWhenBufferDisabled() throws Exception
    {
        String path = template("locale.html", "default");
        template("locale_pl.html", "polski");
        EmailClient client = client("create", "approve", path, "Subject", PL);
        // DefaultMailSession.get lets a system property win over mail.properties, so this turns
        // the buffer off for the sends below. It is cleared in finally so other tests keep the
        // file's value.
        System.setProperty("mail.buffer.enabled", "false");
        try
        {
            // An empty recipient is expected to produce no mail, which the count of one received
            // message confirms.
            client.SendEmail("", PL);
            MimeMessage message = send(client, PL);
            assertEquals("Workflow <workflow@localhost>", message.getFrom()[0].toString());
            assertEquals("Subject", message.getSubject());
            assertEquals("polski", content(message));
            assertEquals(1, greenMail.getReceivedMessages().length);
        }
        finally
        {
            System.clearProperty("mail.buffer.enabled");
        }
    }
}
