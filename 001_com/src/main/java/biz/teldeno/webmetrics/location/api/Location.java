/*
 * Describes a test location as a bean of string fields (name, description, value, color) and
 * boolean flags, each with a getter and setter; RunnerLocation implements it, with description
 * mirroring name rather than stored apart.
 */
package biz.teldeno.webmetrics.location.api;

public interface Location {
    boolean getIsPreferredForSignup();
    void setIsPreferredForSignup(boolean flag);
    boolean getUseForInstantTest();
    void setUseForInstantTest(boolean flag);
    boolean getIsBeta();
    void setIsBeta(boolean flag);
    boolean getUseForValidation();
    void setUseForValidation(boolean flag);
    String getName();
    void setName(String name);
    String getDescription();
    void setDescription(String desc);
    String getValue();
    void setValue(String flag);
    String getColor();
    void setColor(String color);
    boolean getLegacy();
    void setLegacy(boolean flag);
}
