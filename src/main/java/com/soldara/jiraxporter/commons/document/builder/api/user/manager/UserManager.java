package com.soldara.jiraxporter.commons.document.builder.api.user.manager;

/**
 * This interface gives information about user That is currently using
 * <code>DocumentBuilder</code>.
 *
 */
public interface UserManager {

    /**
     * It gets email bound to username
     *
     * @param username It's the Jira user identification
     * @return the user email
     */
    public String retrieveEmailByUsername(String username);

    /**
     * It gets fulname bound to username
     *
     * @param username It's the Jira user identification
     * @return the user fullname
     */
    public String retrieveFullNameByUsername(String username);

    /**
     * It retrieves the user locale to bound into
     * <code>DocumentBuildable</code>
     *
     * @return locale user
     */
    public String retrieveLocale();

    /**
     * This method offers to the system the timezone currently using in the system.
     *
     * @return the timezone currently used
     */
    public String retrieveTimeZone();

    /**
     * Get current logged username
     *
     * @return current logged username
     */
    public String getLoggedUsername();

    /**
     * Get current logged user key
     *
     * @return current logged user key
     */
    public String getLoggedUserKey();

    /**
     * Get current logged username full name
     *
     * @return current logged username full name
     */
    public String getLoggedUserFullName();

}
