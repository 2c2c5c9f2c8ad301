// Plays the workflow host for the notification mail, which the real engine does when a process or
// task event fires: it starts the Spring context, fills the in-memory stand-ins from a properties
// file named on the command line, and has EmailClient build and send the mail of the notification
// definition in that file. README shows such a file.
package example;

import com.suncode.pwfl.administration.user.User;
import com.suncode.pwfl.util.ServiceFactory;
import com.suncode.pwfl.util.SpringContext;
import com.suncode.pwfl.workflow.activity.ActivityAssignment;
import com.suncode.pwfl.workflow.activity.ActivityEntity;
import com.suncode.pwfl.workflow.process.ProcessDataService;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.email.DefaultMailSession;
import com.talrarex.email.EmailClient;
import com.talrarex.email.buffer.BufferedMailSender;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class NotificationExample {

    public static void main(String[] args) throws Exception {
        Properties input = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            input.load(reader);
        }
        new ClassPathXmlApplicationContext("applicationContext.xml");
        send(input);
        // The direct path sends 5 to 15 seconds after the call.
        Thread.sleep(BufferedMailSender.getInstance().enabled() ? 2000 : 16000);
        System.exit(0);
    }

    /**
     * Fills the stand-ins from the input and sends its notification; the Spring context must be up.
     */
    public static void send(Properties input) throws Exception {
        String processId = input.getProperty("process.id");
        String processName = input.getProperty("process.name");
        String processType = input.getProperty("process.definition");
        String activityId = input.getProperty("activity.id", "");
        String taskType = input.getProperty("activity.type", "");
        Shark.getInstance().addProcess(new WfProcess(processId,
                new WorkflowProcess(processType, new HashMap<>()), variables(input, "process.var.")));
        // Without activity.id no activity is added, and below the process mail is built instead of
        // the task mail.
        if (!activityId.isEmpty()) {
            Set<ActivityAssignment> assignments = new HashSet<>();
            for (String userName : StringUtils.split(input.getProperty("activity.assignees", ""), ',')) {
                assignments.add(new ActivityAssignment(userName.trim()));
            }
            Shark.getInstance().addActivity(processId, new ActivityEntity(activityId,
                    input.getProperty("activity.resource"), assignments, variables(input, "activity.var.")));
        }
        // Keys with neither prefix are skipped. Process data is stored under the process
        // definition and the activity type, so a process notification stores it with an empty task
        // type.
        for (String key : input.stringPropertyNames()) {
            if (key.startsWith("processdata.")) {
                SpringContext.getBean(ProcessDataService.class).setProcessData(processType, taskType,
                        key.substring("processdata.".length()), input.getProperty(key));
            } else if (key.startsWith("user.")) {
                ServiceFactory.getUserService().addUser(new User(key.substring("user.".length()), input.getProperty(key)));
            }
        }

        NotificationDefTable definition = new NotificationDefTable(input.getProperty("definition.name"),
                input.getProperty("definition.subject"), input.getProperty("definition.templatePath"),
                input.getProperty("definition.conditionType"), null, null);
        String localeTag = input.getProperty("recipient.locale", "");
        // The whole tag is taken as a language, so "pl" gives Locale pl with no country. An empty
        // tag leaves the locale null and the set of user locales empty.
        Locale locale = localeTag.isEmpty() ? null : new Locale(localeTag);
        Set<Locale> userLocales = locale == null ? Collections.<Locale>emptySet() : Collections.singleton(locale);
        EmailClient client = new EmailClient("", "", DefaultMailSession.get("mail.smtp.host"),
                DefaultMailSession.get("mail.smtp.port"), "", DefaultMailSession.from(), "", "false", processType, taskType,
                definition.getConditionType(), definition.getTemplatePath(), definition.getSubject(),
                DefaultMailSession.fromPersonal(), "false", "false", null, userLocales, processId, processName, activityId);
        String startDay = input.getProperty("process.startDay", "");
        String startTime = input.getProperty("process.startTime", "");
        if (activityId.isEmpty()) {
            // Day and time are joined with one space, so when both are missing the date passed is
            // a single space.
            client.prepareContent(processId, processName, startDay + " " + startTime);
        } else {
            client.prepareTaskContent(input.getProperty("link", ""), processId, activityId, processName, startDay,
                    startTime, input.getProperty("activity.name", ""), input.getProperty("process.deadline", ""));
        }
        client.SendEmail(input.getProperty("recipient"), locale);
    }

    private static Map<String, Object> variables(Properties input, String prefix) {
        Map<String, Object> variables = new HashMap<>();
        for (String key : input.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                variables.put(key.substring(prefix.length()), input.getProperty(key));
            }
        }
        return variables;
    }
}
