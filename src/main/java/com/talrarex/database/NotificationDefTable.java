package com.talrarex.database;

/**
 * Definicja powiadomienia
 */
public class NotificationDefTable {

    //Stała która oznacza, że na to powiadomienie mają reagować procesy wystartowane(utworzone)
    public static final String conditionCreate		= "create";

    //Stała która oznacza, że na to powiadomienie mają reagować rozpoczęto nowe zadanie domyślnie
    public static final String conditionStart		= "start";

    //Stała która oznacza, że na to powiadomienie mają reagować procesy zakończone
    public static final String conditionEnd			= "end";

    //Stała która oznacza, że na to powiadomienie mają reagować taski kończące się w przeciągu terminu
    public static final String conditionDeadLine	= "deadline";

    //Stała która oznacza jaki jest rodzaj porównania zmiennych
    public static final String conditionEqual 			= "equal";
    /**
     * The comparison constants apply to conditionVarName and conditionVal. The event constants
     * above are values of conditionType.
     */
    public static final String conditionNotEqual 		= "notequal";
    public static final String conditionLess			= "less";
    public static final String conditionGreater			= "greater";
    public static final String conditionGreaterOrEqual 	= "greaterorequal";
    public static final String conditionLessOrEqual		= "lessorequal";
    public static final String conditionLike				= "like";

    //Unikalne Id
    private Long id;
    //Nazwa powiadomienia
    private String name;
    /**
     * Subject line of the notification email.
     */
    private String subject;
    //Ścieżka do widoku, którego chcemy użyć jako body emaila
    private String templatePath;
    //Warunek stworzenia powiadomienia
    private String conditionType;
    //Zmienna z warunku (1), na podstawie której następuje   weryfikacja tworzenia powiadomienia i/lub wstawienia jej wartości do body powiadomienia
    private String conditionVarName;
    //Wartość z warunku (2), na podstawie której następuje weryfikacja tworzenia powiadomienia
    private String conditionVal;
    //Czy powiadomienie ma zostać wysłane do Wykonawcy
    private Boolean recipientPerformer;
    //Czy nie będą wysyłane powiadomienia w weekend
    private Boolean dontSendOnWeekends;
    //Czy nie będą wysyłane w święta i dni wolne
    private Boolean dontSendOnHolidaysAndDaysOff;

    /**
     * Leaves every field null, including id and the three Boolean flags. Nothing here defaults
     * them to false.
     */
    public NotificationDefTable(){}

    /**
     * Sets only the text fields, so id and the Boolean flags stay null. conditionType is stored as
     * given and is never checked against the constants above.
     */
    public NotificationDefTable(String name, String subject,
            String templatePath, String conditionType,
            String conditionVarName, String conditionVal) {
        super();
        this.name = name;
        this.subject = subject;
        this.templatePath = templatePath;
        this.conditionType = conditionType;
        this.conditionVarName = conditionVarName;
        this.conditionVal = conditionVal;
    }

    public Long getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getSubject() {
        return subject;
    }
    public String getTemplatePath() {
        return templatePath;
    }
    public String getConditionType() {
        return conditionType;
    }
    public String getConditionVarName() {
        return conditionVarName;
    }
    public String getConditionVal() {
        return conditionVal;
    }
    /**
     * This and the two flag getters below return null until a value is set. Unboxing the result
     * directly into boolean would then throw NullPointerException.
     */
    public Boolean getRecipientPerformer() {
        return recipientPerformer;
    }

    public Boolean getDontSendOnWeekends() {
        return dontSendOnWeekends;
    }

    public Boolean getDontSendOnHolidaysAndDaysOff() {
        return dontSendOnHolidaysAndDaysOff;
    }

    public void setId(Long id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }
    public void setConditionType(String conditionType) {
        this.conditionType = conditionType;
    }
    public void setConditionVarName(String conditionVarName) {
        this.conditionVarName = conditionVarName;
    }
    public void setConditionVal(String conditionVal) {
        this.conditionVal = conditionVal;
    }

    public void setRecipientPerformer(Boolean recipientPerformer) {
        this.recipientPerformer = recipientPerformer;
    }
    public void setDontSendOnWeekends(Boolean dontSendOnWeekends) {
        this.dontSendOnWeekends = dontSendOnWeekends;
    }
    public void setDontSendOnHolidaysAndDaysOff(Boolean dontSendOnHolidaysAndDaysOff) {
        this.dontSendOnHolidaysAndDaysOff = dontSendOnHolidaysAndDaysOff;
    }

}
