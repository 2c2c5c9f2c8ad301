/*
 * Builds HTML notification e-mails for workflow processes and tasks from template files and sends
 * them. The constructor picks the template path and subject. It loads the default template, plus a
 * variant for each requested locale whose file exists. prepareContent or prepareTaskContent then
 * replace @tag@ placeholders in the default text and in every locale text, using process
 * variables, assigned users, real user names and links. SendEmail picks the text for the
 * recipient's locale and sends it through the buffered sender when that is enabled; otherwise it
 * sends after a delay through MailClient. Calls must run in the order constructor, prepare, send,
 * because each prepare step rewrites the stored texts in place.
 */
package com.talrarex.email;

import com.talrarex.email.buffer.BufferedMailSender;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.SharkFunctions;
import com.suncode.pwfl.administration.user.User;
import com.suncode.pwfl.administration.user.UserService;
import com.suncode.pwfl.i18n.MessageHelper;
import com.suncode.pwfl.util.ServiceFactory;
import com.suncode.pwfl.util.SharkUtils;
import com.suncode.pwfl.util.SpringContext;
import com.suncode.pwfl.workflow.activity.ActivityAssignment;
import com.suncode.pwfl.workflow.activity.ActivityEntity;
import com.suncode.pwfl.workflow.activity.ActivityService;
import com.suncode.pwfl.workflow.process.ProcessDataService;
import com.suncode.pwfl.workflow.process.ProcessService;
import com.suncode.pwfl.workflow.variable.format.ValueFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailClient
{
    /**
     * Replaced by a locale-specific I18N when the constructor gets a non-null locale; otherwise
     * keeps the default built here.
     */
    private I18N oMessage = new I18N();
    public static Logger log = Logger.getLogger(EmailClient.class);
    private static final Pattern REALUSERNAME_PATTERN = Pattern.compile("@realusername_(.*?)@");
    
    /**
     * Created on the first delayed send and then reused by every later delayed send from this
     * instance.
     */
    private MailClient m_oMailClient = null;
    private String sSender;
    //zawartość maila
    private String sEmailContent = "";
    // treść głównego maila wysyłana innym Locale niż domyślny dla systemu
    private Map<Locale, String> localeEmailContents;
    //temat maila
    private String sEmailSubject;
    //id rodzaju procesu (skr.)
    private String sProcessTypeId;
    //id rodzaju zadania (skr.)
    private String sTaskTypeId;
    private String sProcessInstanceId;
    private String sProcessInstanceName;
    private String sActivityId;
    //data startu procesu
    private String sProcessStartDate;
    //ścieżka do pliku z zawartością maila
    private String sTemplateFile;
    //typ powiadomienia
    private String sNotificationType;
    //dane konfiguracyjne emaila
    private String sMailServer;
    private String sHttpSystemLink;
    private String sSMTPMailServer;
    private String sSMTPPortNo;
    private String sSMTPUser;
    private String sUser;
    private String sUserPassword;
    private String sSMTPAuth;
    private String sEmail;
    private String sUseSsl;
    private String sStartTls;
    
    /**
     * Applied only when the MailClient is first created, so it must be set before the first
     * delayed send runs.
     */
    private String sSourceAddress;
    
    /**
     * Delegates with no template path, no subject and a fixed sender value, so the template and
     * subject come from process data and messages.
     */
    @Deprecated
    public EmailClient(String sMailServer, String sHttpSystemLink, String sSMTPMailServer, String sSMTPPortNo, String sSMTPUser, String sUser, String sUserPassword, String sSMTPAuth, String sProcessTypeId, String sTaskTypeId, String sNotificationType, String sUseSsl, String sStartTls)
    {
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth,
            sProcessTypeId, sTaskTypeId, sNotificationType, null, null, "PlusWorkflow", sUseSsl, sStartTls);
    }
    
    public EmailClient(String sMailServer, String sHttpSystemLink, String sSMTPMailServer, String sSMTPPortNo, String sSMTPUser, String sUser, String sUserPassword, String sSMTPAuth, String sProcessTypeId, String sTaskTypeId,
            String sNotificationType, String sEmail, String sUseSsl, String sStartTls)
    {
        // Passes null template path and subject, so both are resolved from the notification type.
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId, sTaskTypeId, sNotificationType, null, null, sEmail, sUseSsl, sStartTls);
    }
    
    public EmailClient(String sMailServer, String sHttpSystemLink, String sSMTPMailServer, String sSMTPPortNo, String sSMTPUser, String sUser, String sUserPassword, String sSMTPAuth, String sProcessTypeId, String sTaskTypeId,
            String sNotificationType, String sTemplatePath, String sSubject, String sEmail, String sUseSsl, String sStartTls)
    {
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath,
                sSubject, sEmail, sUseSsl, sStartTls, null);
    }
    
    public EmailClient(String sMailServer, String sHttpSystemLink, String sSMTPMailServer, String sSMTPPortNo, String sSMTPUser, String sUser, String sUserPassword, String sSMTPAuth, String sProcessTypeId, String sTaskTypeId,
            String sNotificationType, String sTemplatePath, String sSubject, String sEmail, String sUseSsl, String sStartTls, Locale locale)
    {
        // An empty locale set means only the default template text is loaded.
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath,
                sSubject, sEmail, sUseSsl, sStartTls, locale, new HashSet<Locale>());
    }
    
    public EmailClient(String sMailServer, String sHttpSystemLink, String sSMTPMailServer, String sSMTPPortNo, String sSMTPUser, String sUser, String sUserPassword, String sSMTPAuth, String sProcessTypeId, String sTaskTypeId,
            String sNotificationType, String sTemplatePath, String sSubject, String sEmail, String sUseSsl, String sStartTls, Locale locale, Set<Locale> userLocales)
    {
        // Process instance id, instance name and activity id stay null, so messages sent through
        // the buffered sender or MailClient carry no instance data.
        this(sMailServer, sHttpSystemLink, sSMTPMailServer, sSMTPPortNo, sSMTPUser, sUser, sUserPassword, sSMTPAuth, sProcessTypeId, sTaskTypeId, sNotificationType, sTemplatePath,
                sSubject,sEmail, sUseSsl, sStartTls, locale, userLocales, null, null, null);
    }
    
    /**
     * Every other constructor ends here; it stores the configuration, resolves the template and
     * subject, and loads all template texts up front.
     */
    public EmailClient(String sMailServer, String sHttpSystemLink, String sSMTPMailServer, String sSMTPPortNo, String sSMTPUser, String sUser, String sUserPassword, String sSMTPAuth, String sProcessTypeId, String sTaskTypeId,
            String sNotificationType, String sTemplatePath, String sSubject, String sEmail, String sUseSsl, String sStartTls, Locale locale, Set<Locale> userLocales,
            String sProcessInstanceId, String sProcessInstanceName, String sActivityId)
    {
        this.sProcessTypeId = sProcessTypeId;
        this.sTaskTypeId = sTaskTypeId;
        this.sNotificationType = sNotificationType;
        this.sMailServer = sMailServer;
        this.sHttpSystemLink = sHttpSystemLink;
        this.sSMTPMailServer = sSMTPMailServer;
        this.sSMTPPortNo = sSMTPPortNo;
        this.sSMTPUser = sSMTPUser;
        this.sUser = sUser;
        this.sUserPassword = sUserPassword;
        this.sSMTPAuth = sSMTPAuth;
        this.sEmail = sEmail;
        this.sUseSsl = sUseSsl;
        this.sStartTls = sStartTls;
        this.sProcessInstanceId = sProcessInstanceId;
        this.sProcessInstanceName = sProcessInstanceName;
        this.sActivityId = sActivityId; 
        // A null locale keeps the I18N created at field initialisation.
        if (locale != null)
            oMessage = new I18N(locale);
        
        // An explicit template path wins; only a blank path falls back to process data keyed by
        // process type, task type and notification type.
        if (StringUtils.isNotBlank(sTemplatePath))
        {
            sTemplateFile = sTemplatePath;
        }
        else
        { 
            ProcessDataService pds = (ProcessDataService)SpringContext.getBean(ProcessDataService.class);
            // "close" and "end" share one template key. Any other notification type leaves
            // sTemplateFile null, and loadFile then returns null for it.
            if ((StringUtils.equals(sNotificationType, "create")))
            {
                sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathCreate");
            }
            else if ((StringUtils.equals(sNotificationType, "close"))
                || (StringUtils.equals(sNotificationType, "end")))
            {
                sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathClose");
            }
            else if ((StringUtils.equals(sNotificationType, "deadline")))
            {
                sTemplateFile = pds.getProcessData(sProcessTypeId, sTaskTypeId, "EmailTemplatePathDeadline");
            }
        }
        
        // An explicit subject wins; otherwise the subject depends on the notification type and on
        // whether a task type is given.
        if (StringUtils.isNotBlank(sSubject))
        {
            sEmailSubject = sSubject;
        }
        else
        {
            // An empty task type id selects the process-level subjects; a non-empty one selects
            // the task-level subjects. The id must not be null here, because compareTo is called
            // on it.
            if (sTaskTypeId.compareTo("") == 0)
            {
                if (StringUtils.equals(sNotificationType, "create"))
                {
                    sEmailSubject = MessageHelper.getMessage("Nowy_proces");
                }
                else if ((StringUtils.equals(sNotificationType, "close"))
                    || (StringUtils.equals(sNotificationType, "end")))
                {
                    sEmailSubject = MessageHelper.getMessage("Zakonczony_proces");
                }
                else if ((StringUtils.equals(sNotificationType, "deadline")))
                {
                    sEmailSubject = MessageHelper.getMessage("Przekroczony_deadline_procesu");
                }
            }
            else
            {
                if (StringUtils.equals(sNotificationType, "create"))
                {
                    sEmailSubject = MessageHelper.getMessage("Nowe_zadanie");
                }
                else if ((StringUtils.equals(sNotificationType, "close"))
                    || (StringUtils.equals(sNotificationType, "end")))
                {
                    sEmailSubject = MessageHelper.getMessage("Zakonczono_zadanie");
                }
                else if ((StringUtils.equals(sNotificationType, "deadline")))
                {
                    sEmailSubject = MessageHelper.getMessage("Przekroczony_deadline_zadania");
                }
            }
        }

        log.debug("sTemplateFile" + sTemplateFile);
        // Passing a null locale makes loadFile read the default template path itself.
        sEmailContent = loadFile(sTemplateFile, null);
        
        localeEmailContents = new HashMap<>();
        // A locale gets its own text only when loading it gave a non-empty result. If a locale
        // file is missing, getPathForLocale falls back to the default path, so that locale stores
        // a copy of the default text.
        for (Locale userLocale : userLocales)
        {
            String localeEmailContent = loadFile(sTemplateFile, userLocale);
            if (StringUtils.isNotEmpty(localeEmailContent))
                localeEmailContents.put(userLocale, localeEmailContent);
        }
    }

    /**
     * Ładuje plik z szablonem
     * 
     * @param defaultFilePath
     *            ścieżka do szablonu
     * @param locale
     *            locale, dla którego ma zostać wygenerowana treść
     * @return treść szablonu lub null, gdy nie udało się go wczytać
     */
    private String loadFile(String defaultFilePath, Locale locale)
    {
        String content = "";

        // The locale-specific file is used only when it exists on disk; otherwise the default path
        // is read.
        String path = getPathForLocale(defaultFilePath, locale);

        // A null or empty path yields null instead of an exception.
        if ((path == null) || (path.compareToIgnoreCase("") == 0))
        {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(path))
        {
            BufferedInputStream bis = new BufferedInputStream(fis);
            // The file is decoded as UTF-8 whatever the platform default charset is.
            BufferedReader d = new BufferedReader(new InputStreamReader(bis, "UTF8"));
            String sLine = null;
            while ((sLine = d.readLine()) != null)
            {
                // Each line gets a single "\n", so line breaks are normalised and the text always
                // ends with a newline when at least one line was read.
                content += sLine + "\n";
            }
            sSender = "admin";
        }
        catch (FileNotFoundException e)
        {
            // A missing or unreadable file is logged and turns the whole result into null, not a
            // partial text.
            content = null;
            path = "";
            log.error(e.getMessage(), e);
        }
        catch (IOException e)
        {
            content = null;
            path = "";
            log.error(e.getMessage(), e);
        }
        return content;
    }

    /**
     * A null locale, or a locale whose derived file does not exist, returns the default path
     * unchanged.
     */
    private String getPathForLocale(String defaultFilePath, Locale locale)
    {
        if (locale != null)
        {
            String tempPath = getFilenameForLocale(defaultFilePath, locale);

            if (Files.exists(Paths.get(tempPath)))
            {
                return tempPath;
            }
        }
        return defaultFilePath;
    }
    
    /**
     * Inserts "_" and the language code before the extension: "templates/mail.html" with German
     * gives "templates/mail_de.html". Only the language is used, so country variants share one
     * file. A path with no extension yields a trailing dot, as in "mail" to "mail_de.".
     */
    public String getFilenameForLocale(String defaultFilePath, Locale locale)
    {
        String extension = FilenameUtils.getExtension(defaultFilePath);
        return FilenameUtils.removeExtension(defaultFilePath) + "_" + locale.getLanguage() + "." + extension;
    }

    public void prepareContent(String sProcessId, String sProcessName, String sProcessStartDate)
    {
        // Each bracketed character class matches one literal letter, so this matches
        // "@processtype" with no closing '@'; a closing '@' after it stays in the text.
        // quoteReplacement keeps '$' and '\' in the value literal.
        sEmailContent = sEmailContent.replaceAll("[@][p][r][o][c][e][s][s][t][y][p][e]", Matcher.quoteReplacement(sProcessId));
        sEmailContent = sEmailContent.replaceAll("[@][p][r][o][c][e][s][s][n][a][m][e]", Matcher.quoteReplacement(sProcessName));
        // "@processtype" never matches inside "@processstartdate", because the ninth letters
        // differ ('t' against 's'), so the order of these three replacements does not matter.
        sEmailContent = sEmailContent.replaceAll("[@][p][r][o][c][e][s][s][s][t][a][r][t][d][a][t][e]", Matcher.quoteReplacement(sProcessStartDate));
        
        // The same replacements are applied to every locale-specific text and written back through
        // the entry.
        for (Entry<Locale, String> contentLocale : localeEmailContents.entrySet())
        {
            String content = contentLocale.getValue();
            content = content.replaceAll("[@][p][r][o][c][e][s][s][t][y][p][e]", Matcher.quoteReplacement(sProcessId));
            content = content.replaceAll("[@][p][r][o][c][e][s][s][n][a][m][e]", Matcher.quoteReplacement(sProcessName));
            content = content.replaceAll("[@][p][r][o][c][e][s][s][s][t][a][r][t][d][a][t][e]", Matcher.quoteReplacement(sProcessStartDate));
            contentLocale.setValue(content);
        }
    }

    /**
     * Runs the task preparation inside its own Shark transaction. It commits on success; on any
     * throwable it empties the caches, rolls back, and rethrows as a RootException. The
     * transaction is cleared in all cases.
     */
    public void prepareTaskContent(String sHttpLink, String sProcessId, String sTaskId, String sProcessName, String sProcessStartDay, String sProcessStartTime, String sActivityName, String sProcessDeadline) throws Exception
    {
        try
        {
            SharkTransaction st = Shark.getInstance().createTransaction();
            try
            {
                prepareTaskContent(st, sHttpLink, sProcessId, sTaskId, sProcessName, sProcessStartDay, sProcessStartTime, sActivityName, sProcessDeadline);
                st.commit();
            }
            catch (Throwable t)
            {
                Shark.getInstance().emptyCaches(st);
                st.rollback();
                if (t instanceof RootException)
                {
                    throw ((RootException) t);
                }
                // Non-Root throwables are wrapped so that callers see only RootException from this
                // block.
                throw new RootException(t);
            } finally
            {
                SharkFunctions.ClearSharkTransaction(st);
            }
        }
        catch (TransactionException e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    public void prepareTaskContent(SharkTransaction ti, String sHttpLink, String sProcessId, String sTaskId, String sProcessName, String sProcessStartDay, String sProcessStartTime, String sActivityName, String sProcessDeadline)
    {
        // A null user list makes getAssignedUsers read the assignees from the activity itself.
        prepareTaskContent(ti, sHttpLink, sProcessId, sTaskId, sProcessName, sProcessStartDay, sProcessStartTime, sActivityName, sProcessDeadline, null);
    }
    
    public void prepareTaskContent(SharkTransaction ti, String sHttpLink, String sProcessId, String sTaskId, String sProcessName, String sProcessStartDay, String sProcessStartTime, String sActivityName, String sProcessDeadline, ArrayList<String> alTaskUsers)
    {
        // The activity start day and time are taken to be the same as the process start day and
        // time.
        prepareTaskContent(ti, sHttpLink, sProcessId, sTaskId, sProcessName, sProcessStartDay, sProcessStartTime, sActivityName, sProcessStartDay, sProcessStartTime, sProcessDeadline, alTaskUsers);
    }
    
    /**
     * The substitution order is: deadline, predefined tags, process variables, real user names,
     * then links. Because predefined tags go first, a process variable named like a predefined tag
     * finds that placeholder already replaced and cannot override it.
     */
    @SuppressWarnings("unchecked")
    public void prepareTaskContent(SharkTransaction ti, String sHttpLink, String sProcessId, String sTaskId, String sProcessName, String sProcessStartDay, String sProcessStartTime, String sActivityName, String sActivityStartDay, String sActivityStartTime, String sProcessDeadline, ArrayList<String> alTaskUsers)
    {
        // The deadline is a millisecond count turned into days, rounded to two decimals. For
        // example, 129600000 ms becomes 1.5 days, and 100000000 ms gives 1.1574, which rounds to
        // 1.16. A non-numeric value throws NumberFormatException out of this method.
        if (sProcessDeadline != null && sProcessDeadline.compareToIgnoreCase("") != 0)
        {
            long lDeadline = Long.parseLong(sProcessDeadline);
            float fTime = lDeadline / 1000.0f / 3600.0f / 24.0f;
            fTime = Math.round(fTime * 100.0f) / 100.0f;
            
            String sDeadlineTime = fTime + "";
            sEmailContent = replacePredefinedTag(sEmailContent, "deadlineTime", sDeadlineTime);
            
            for (Entry<Locale, String> contentLocale : localeEmailContents.entrySet())
            {
                String content = contentLocale.getValue();
                content = replacePredefinedTag(content, "deadlineTime", sDeadlineTime);
                contentLocale.setValue(content);
            }
        }

        // Computed once and shared by all texts, so every locale gets the same list of names.
        String taskUsers = getAssignedUsers(alTaskUsers, sProcessId, sTaskId);
        sEmailContent = replacePredefinedTag(sEmailContent, "taskUsers", taskUsers);
        sEmailContent = replacePredefinedTag(sEmailContent, "processtype", sProcessId);
        sEmailContent = replacePredefinedTag(sEmailContent, "processname", sProcessName);
        sEmailContent = replacePredefinedTag(sEmailContent, "activitystarttime", sActivityStartTime);
        sEmailContent = replacePredefinedTag(sEmailContent, "activitystartday", sActivityStartDay);
        sEmailContent = replacePredefinedTag(sEmailContent, "processstartday", sProcessStartDay);
        sEmailContent = replacePredefinedTag(sEmailContent, "processstarttime", sProcessStartTime);
        // The activity id tag receives the task instance id, not the task type id.
        sEmailContent = replacePredefinedTag(sEmailContent, "activityid", sTaskId);
        sEmailContent = replacePredefinedTag(sEmailContent, "activityname", sActivityName);
        
        for (Entry<Locale, String> contentLocale : localeEmailContents.entrySet())
        {
            String content = contentLocale.getValue();
            content = replacePredefinedTag(content, "taskUsers", taskUsers);
            content = replacePredefinedTag(content, "processtype", sProcessId);
            content = replacePredefinedTag(content, "processname", sProcessName);
            content = replacePredefinedTag(content, "activitystarttime", sActivityStartTime);
            content = replacePredefinedTag(content, "activitystartday", sActivityStartDay);
            content = replacePredefinedTag(content, "processstartday", sProcessStartDay);
            content = replacePredefinedTag(content, "processstarttime", sProcessStartTime);
            content = replacePredefinedTag(content, "activityid", sTaskId);
            content = replacePredefinedTag(content, "activityname", sActivityName);
            contentLocale.setValue(content);
        }

        try
        {
            WfProcess process = null;
            // Tries up to five times with no pause between attempts. If every attempt fails,
            // process stays null and variable substitution is skipped with an error log.
            for(int i = 0; i < 5; i++){
                try{
                    process = 
                        SharkUtils.getExecutionAdministration().getProcess(
                            ti, sProcessId);
                    break;
                }catch(Exception e1){
                    log.warn("Brak możliwości pobrania processu. Próba : " 
                            +i+e1.getLocalizedMessage());
                }
            }
            if (process != null)
            {
                Map<String, Object> context = null;
                // The context is fetched with the same retry scheme. If every attempt fails,
                // context stays null and the exception that follows is caught by the outer handler
                // below.
                final int NUM_OF_TRIES = 5;
                for(int i=0; i<NUM_OF_TRIES; i++){
                    try{
                        context = getContext(sProcessId, sTaskId);
                        break;
                    }catch(Exception e1){
                        log.warn("Brak możliwości pobrania kontekstu. Próba : " 
                                +i+e1.getLocalizedMessage());
                    }
                }
                // The process definition id is used to look up the definition's workflow process,
                // whose data fields tell ValueFormatter how to render each variable.
                String processDefinition = ServiceFactory.getProcessService()
                        .getProcess(sProcessId, new String[]{"processDefinition"})
                        .getProcessDefinition()
                        .getProcessDefinitionId();
                WorkflowProcess workflowProcess =
                        SharkFunctions.getWorkflowProcessByDefId(
                                processDefinition);
                String sValue;
                Object objValue;
                
                Iterator iterVariableNames = context.keySet().iterator();
                while (iterVariableNames.hasNext())
                {
                    String sVariableName = (String) iterVariableNames.next();

                    if (context.containsKey(sVariableName))
                    {
                        objValue = context.get(sVariableName);
                        if (objValue == null)
                        {
                            sValue = "";
                        }
                        else
                        {
                            // Values are formatted according to their data field and then
                            // HTML-escaped, because the mail is sent as HTML. A null value becomes
                            // an empty string.
                            sValue = StringEscapeUtils.escapeHtml(ValueFormatter.getFormattedValue(
                                objValue, workflowProcess.getDataField(sVariableName)));
                        }

                        // Replaces "@variableName@" only; the "@predefined." form is reserved for
                        // the tags above.
                        sEmailContent = replaceTag(sEmailContent, sVariableName, sValue);
                        
                        for (Entry<Locale, String> contentLocale : localeEmailContents.entrySet())
                        {
                            String content = contentLocale.getValue();
                            content = replaceTag(content, sVariableName, sValue);
                            contentLocale.setValue(content);
                        }
                    }
                }

                // Real names are resolved after plain variables, from the same merged process and
                // activity context.
                sEmailContent = replaceRealusernames(sEmailContent, context);
                for (Entry<Locale, String> contentLocale : localeEmailContents.entrySet())
                {
                    String content = contentLocale.getValue();
                    content = replaceRealusernames(content, context);
                    contentLocale.setValue(content);
                }
            } else {
                log.error("Process ["+sProcessId+"] not found.");
            }
        }
        catch (Exception e)
        {
            // Any failure in variable substitution is logged. Link substitution below still runs,
            // so placeholders for unresolved variables stay in the text.
            log.error(e.getMessage(), e);
        }
        
        // Drops a single trailing slash so that joining with paths starting with "/" does not give
        // a double slash.
        if (sHttpLink.endsWith("/"))
        {
            sHttpLink = sHttpLink.substring(0, sHttpLink.length() - 1);
        }

        Map<Locale, String> localeLinks = new HashMap<>();
        Map<Locale, String> localeHistoryLinks = new HashMap<>();

        // The current thread's locale labels the default text, and it is added to the set so that
        // the default text gets its own links.
        Locale defaultLocale = LocaleContextHolder.getLocale();
        Set<Locale> locales = new HashSet<>(localeEmailContents.keySet());
        locales.add(defaultLocale);
        
        for (Locale localeKey : locales)
        {
            String sLink = "";
            String sHistoryLink = "";

            // With no task id, both links point to the process history page.
            if (StringUtils.isBlank(sTaskId))
            {
                sHistoryLink = StringUtils.join(new String[] { sHttpLink, "/ShowProcessHistory.do?ProcessId=", sProcessId });
                sHistoryLink = StringUtils.join(new String[] { "<a href=", sHistoryLink, ">", MessageHelper.getMessage("Przejdz_do_historii_procesu", localeKey), "</a>" });
                sLink = sHistoryLink;
            }
            else
            {
                sHistoryLink = StringUtils.join(new String[] { sHttpLink, "/ShowDetailHistory.do?histActivityId=", sTaskId, "&ProcessId=", sProcessId });
                sHistoryLink = StringUtils.join(new String[] { "<a href=", sHistoryLink, ">", MessageHelper.getMessage("Zobacz_zadanie", localeKey), "</a>" });

                // For close and end notifications, the main link also points to the task history,
                // since only the history view is built for them here.
                if ((StringUtils.equals(sNotificationType, "close"))
                    || (StringUtils.equals(sNotificationType, "end")))
                {
                    sLink = sHistoryLink;
                }
                else
                {
                    // Other notification types link to the activity form of the task.
                    sLink = StringUtils.join(new String[] { sHttpLink, "/ProcesActivity.do?activityId=", sTaskId, "&processKey=", sProcessId });
                    sLink = StringUtils.join(new String[] { "<a href=", sLink, ">", MessageHelper.getMessage("Przejdz_do_zadania", localeKey), "</a>" });
                }
            }

            localeLinks.put(localeKey, sLink);
            localeHistoryLinks.put(localeKey, sHistoryLink);
            
            log.debug("sHistoryLink:" + sHistoryLink);
            log.debug("sLink:" + sLink);
        }
        
        // The default text takes the links built for the thread locale.
        sEmailContent = replacePredefinedTag(sEmailContent, "link", localeLinks.get(defaultLocale));
        sEmailContent = replacePredefinedTag(sEmailContent, "historylink", localeHistoryLinks.get(defaultLocale));

        for (Entry<Locale, String> contentLocale : localeEmailContents.entrySet())
        {
            String content = contentLocale.getValue();
            Locale locale = contentLocale.getKey();

            // Every locale text found in localeEmailContents also appears in locales, so these
            // lookups always find a link.
            content = replacePredefinedTag(content, "link", localeLinks.get(locale));
            content = replacePredefinedTag(content, "historylink", localeHistoryLinks.get(locale));
            contentLocale.setValue(content);
        }
    }
    
    /*
     * Zamienia wewnętrzne tagi z predefiniowanymi nazwami, tj. "deadlineTime",
     * "taskUsers", itp.
     */
    private String replacePredefinedTag(String content, String tag, String replacement)
    {
        content = replaceTag(content, tag, replacement);
        content = content.replace("@predefined." + tag + "@", replacement);
        return content;
    }

    /*
     * Zamienia tag na podaną wartość
     */
    private String replaceTag(String content, String tag, String replacement)
    {
        // A plain literal replacement, not a regex, so tag names and values with regex characters
        // are taken as they are.
        return content.replace("@" + tag + "@", replacement);
    }
    
    private String replaceRealusernames(String content, Map<String, Object> context)
    {
        // A set, so a variable used several times in the text is resolved only once; a single
        // replace call then covers all of its occurrences.
        Set<String> userVariables = new HashSet<>();
        Matcher matcher = REALUSERNAME_PATTERN.matcher(content);
        while (matcher.find())
        {
            userVariables.add(matcher.group(1));
        }
        UserService userService = ServiceFactory.getUserService();
        for (String variable : userVariables)
        {
            Object value = context.get(variable);
            // A missing variable or a non-String value removes the tag from the text and logs a
            // warning.
            if (!(value instanceof String))
            {
                log.warn("Could not resolve user real name: variable [" + variable + "] does not exists in process context");
                content = content.replace("@realusername_" + variable + "@", "");
                continue;
            }
            // A value such as "u1;u2" is resolved name by name. An unknown login adds an empty
            // entry, so "u1;x" gives "Full Name One, ".
            String[] semicolonSplit = ((String) value).split(";");
            List<String> realUserNames = new ArrayList<>();
            for (String splitValue : semicolonSplit)
            {
                User user = userService.getUser(splitValue);
                if (user != null)
                {
                    realUserNames.add(user.getFullName());
                }
                else
                {
                    realUserNames.add("");
                }
            }
            if (!realUserNames.isEmpty())
            {
                // The joined names are HTML-escaped, because the text is sent as HTML.
                content = content.replace("@realusername_" + variable + "@", StringEscapeUtils.escapeHtml(StringUtils.join(realUserNames.toArray(new String[0]), ", ")));
            }
        }
        return content;
    }
    
    /**
     * Merges the activity variables over the process variables, so an activity variable wins over
     * a process variable with the same name. A blank activity id gives the process variables only.
     */
    private Map<String, Object> getContext(String processId, String activityId)
    {
        ProcessService processService = ServiceFactory.getProcessService();
        ActivityService activityService = ServiceFactory.getActivityService();
        Map<String, Object> processContext = processService.getProcessContext(processId);
        
        if (StringUtils.isNotBlank(activityId))
        {
            Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
            processContext.putAll(activityContext);
        }
        
        return processContext;
    }
    
    /**
     * wysyła email na podany adres
     * 
     * @param recipient
     *            adres email na który ma zostać wysłana wiadomość
     */
    public void SendEmail(final String recipient)
    {
        // A null locale makes the overload below send the default text with a root-locale subject.
        SendEmail(recipient, null);
    }

    /**
     * wysyła email na podany adres
     * 
     * @param recipient
     *            adres email na który ma zostać wysłana wiadomość
     * @param locale
     *            locale dla którego ma być wysłana wiadomość
     */
    public void SendEmail(final String recipient, final Locale locale)
    {
        // Blank recipients are skipped before any sender is created.
        if (StringUtils.isBlank(recipient))
        {
            log.debug("Empty recipient");
            return;
        }
        // The buffered sender is tried first. On success the method returns; if anything throws,
        // the error is logged and the method falls through to the delayed direct send below, so
        // the mail is still attempted.
        BufferedMailSender sender = BufferedMailSender.getInstance();
        if(sender.enabled()) {
            try {
                MimeMessageHelper mimeMessage = new MimeMessageHelper(sender.createMimeMessage(),"UTF-8");
                // The sender address and display name come from DefaultMailSession, not from this
                // instance's configured e-mail.
                mimeMessage.setFrom(DefaultMailSession.from(),DefaultMailSession.fromPersonal());
                mimeMessage.setTo(recipient);
                I18NCustom translator = null;
                if (locale != null) {
                    translator = new I18NCustom(locale);
                } else {
                    // An empty language gives the root locale for subject translation.
                    translator = new I18NCustom(new Locale(""));
                }
                mimeMessage.setSubject(translator.getStringSilent(sEmailSubject));
                // A locale without its own loaded text gets the default text.
                if (locale != null && localeEmailContents.containsKey(locale)) {
                    mimeMessage.setText(localeEmailContents.get(locale), true);
                } else {
                    mimeMessage.setText(sEmailContent, true);
                }
                BufferedMailSender.getInstance().send(
                    mimeMessage, sProcessTypeId, sProcessInstanceId, sProcessInstanceName, sTaskTypeId, sActivityId);
                return;
            } catch (Exception e) {
                log.error("",e);
            }
        }

        // A one-shot timer starts the task after 5 seconds, and the task then sleeps a further
        // random 0 to 10 seconds, so the mail goes out 5 to 15 seconds after this call. The fields
        // are read when the task runs, so setters called in that window change what is sent.
        Timer timer = new Timer();

        timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    log.debug("******************************SendEmail********************");
                    try
                    {
                        //losowe opóźnienie wysyłki (do 10 sek)
                        double dRand = Math.random()*10000.0;
                        // The random delay value tags this send's log lines through NDC; it is
                        // popped after the send attempt.
                        NDC.push("***Send email:"+dRand+"***");
                        log.debug("Try send1");
                        //przygotuj do wysyłki email
                        if (m_oMailClient == null)
                        {
                            m_oMailClient = new MailClient(sUser, sSMTPUser, sUserPassword, sMailServer, sSMTPMailServer, sSMTPPortNo, sSMTPAuth, false, sEmail, sUseSsl, sStartTls);
                            m_oMailClient.setSourceAddress(sSourceAddress);
                        }
                        log.debug("Try send2:" + sUser);
                        Thread.sleep((long) dRand);
                        //wysyłaj email
                        if ((recipient != null) && (recipient.compareToIgnoreCase("") != 0))
                        {
                            I18NCustom translator = null;
                            if (locale != null)
                            {
                                translator = new I18NCustom(locale);
                            }
                            else
                            {
                                translator = new I18NCustom(new Locale(""));
                            }
                            // This path translates with getString, while the buffered path uses
                            // getStringSilent.
                            String translatedSubject = translator.getString(sEmailSubject);

                            // The process and activity ids are copied onto the shared MailClient
                            // before each send, so it always reports the current values.
                            m_oMailClient.setActivityId(sTaskTypeId);
                            m_oMailClient.setActivityInstanceId(sActivityId);
                            m_oMailClient.setProcessId(sProcessTypeId);
                            m_oMailClient.setProcessInstanceId(sProcessInstanceId);
                            m_oMailClient.setProcessInstanceName(sProcessInstanceName);
                                                        
                            if (locale != null && localeEmailContents.containsKey(locale))
                            {
                                m_oMailClient.sendMessage(recipient, translatedSubject, localeEmailContents.get(locale), true);
                            }
                            else
                            {
                                m_oMailClient.sendMessage(recipient, translatedSubject, sEmailContent, true);
                            }
                            log.debug("Try send3:" + recipient);
                        }
                        else
                        {
                            log.debug("Empty recipient.");
                        }
                    }
                    catch (MessagingException e)
                    {
                        log.error(e.getMessage(), e);
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                    NDC.pop();
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
                // The timer serves this one task, so its thread ends once the task has run.
                timer.cancel();
            }
        }, 5000 /* 5 sek*/);
    }

    public String getsProcessInstanceId()
    {
        return sProcessInstanceId;
    }

    public void setsProcessInstanceId(String sProcessInstanceId)
    {
        this.sProcessInstanceId = sProcessInstanceId;
    }
    
    public String getsProcessInstanceName()
    {
        return sProcessInstanceName;
    }

    public void setsProcessInstanceName(String sProcessInstanceName)
    {
        this.sProcessInstanceName = sProcessInstanceName;
    }
    
    public String getSProcessStartDate() {
        return sProcessStartDate;
    }

    public void setSProcessStartDate(String processStartDate) {
        this.sProcessStartDate = processStartDate;
    }

    public String getSProcessTypeId() {
        return sProcessTypeId;
    }

    public void setSProcessTypeId(String processTypeId) {
        this.sProcessTypeId = processTypeId;
    }

    public String getSTaskTypeId() {
        return sTaskTypeId;
    }

    public void setSTaskTypeId(String taskTypeId) {
        this.sTaskTypeId = taskTypeId;
    }
    
    public String getsActivityId()
    {
        return sActivityId;
    }

    public void setsActivityId(String sActivityId)
    {
        this.sActivityId = sActivityId;
    }

    public String getSTemplateFile() {
        return sTemplateFile;
    }

    /**
     * Changes only the stored path; the template texts were already loaded in the constructor and
     * are not reloaded.
     */
    public void setSTemplateFile(String templateFile) {
        this.sTemplateFile = templateFile;
    }

    public String getSEmail() {
        return sEmail;
    }

    public void setSEmail(String email) {
        this.sEmail = email;
    }

    public I18N getoMessage() {
        return oMessage;
    }

    /**
     * Replaces the I18N chosen by the constructor.
     */
    public void setoMessage(I18N oMessage) {
        this.oMessage = oMessage;
    }

    public void setSourceAddress(String sourceAddress)
    {
        this.sSourceAddress = sourceAddress;
    }
    
    /**
     * Builds a comma-separated list of full names for the task's users. A blank activity id gives
     * "". A given user list takes priority. Otherwise the activity's resource id is used when it
     * is set, and when it is empty, every assignment's user is listed.
     */
    public String getAssignedUsers(List<String> alTaskUsers, String processId, String activityId)
    {
        String taskUsers = "";

        if (StringUtils.isNotBlank(activityId))
        {
            UserService us = ServiceFactory.getUserService();
            List<User> users = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(alTaskUsers))
            {
                for (String userName : alTaskUsers)
                {
                    users.add(us.getUser(userName));
                }
            }
            else
            {
                ActivityService as = ServiceFactory.getActivityService();
                // The assignments are requested explicitly in the fetch so that getAssignments can
                // be read below.
                ActivityEntity activity = (ActivityEntity) as.getActivity(processId, activityId, new String[] { "assignments" });

                String userName = activity.getResourceId();
                if (StringUtils.isEmpty(userName))
                {
                    Set<ActivityAssignment> assignments = activity.getAssignments();
                    if (CollectionUtils.isNotEmpty(assignments))
                    {
                        for (ActivityAssignment assignment : assignments)
                        {
                            users.add(us.getUser(assignment.getUserName()));
                        }
                    }
                }
                else
                {
                    users.add(us.getUser(userName));
                }
            }

            for (User user : users)
            {
                // A user name that no longer exists gives no user and is left out.
                if (user == null)
                {
                    continue;
                }
                // The first name is joined without a separator and later ones with ", ", so users
                // with full names "Full A" and "Full B" give "Full A, Full B".
                if (StringUtils.isBlank(taskUsers))
                {
                    taskUsers = StringUtils.join(new String[] { taskUsers, user.getFullName() });
                }
                else
                {
                    taskUsers = StringUtils.join(new String[] { taskUsers, ", ", user.getFullName() });
                }
            }
        }

        return taskUsers;
    }
}
