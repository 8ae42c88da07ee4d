/*
 * Key/value store in table XPORTER_SETTING, where each row pairs a setting key with an
 * unlimited-length text value.
 */
package com.soldara.jiraxporter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("XPORTER_SETTING")
public interface XporterSetting extends Entity {

	public static final String COLUMN_SETTING_KEY = "SETTING_KEY";
	public static final String COLUMN_SETTING_VALUE = "SETTING_VALUE";
	
	/**
	 * Unique and required, so each key appears in at most one row; its value may be null.
	 */
	@NotNull @Unique
    String getSettingKey();
    void setSettingKey(String settingKey);
    
    @StringLength(StringLength.UNLIMITED)
    String getSettingValue();
    void setSettingValue(String settingValue);
}
