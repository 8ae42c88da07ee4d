/*
 * An empty subclass of the project admin action base, adding only a serial ID.
 */
package com.soldara.jiraxporter.tab.panel;

public class XporterManageProject extends AbstractProjectAdminAction {

    private static final long serialVersionUID = -5093395131689728588L;
    
}
