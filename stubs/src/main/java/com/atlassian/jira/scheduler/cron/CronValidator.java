package com.atlassian.jira.scheduler.cron;

import com.atlassian.fugue.Option;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.scheduler.SchedulerService;
import java.text.ParseException;
import org.quartz.CronExpression;

/**
 * Stand-in for Jira's CronValidator: checks Quartz cron syntax; the result holds the error, if any.
 */
public class CronValidator {

	public CronValidator(I18nHelper i18n, SchedulerService schedulerService) {
	}

	/**
	 * Gives Quartz's own untranslated parse message and never uses the constructor's i18n helper
	 * or scheduler.
	 */
	public Option<String> validateCron(String expression) {
		try {
			CronExpression.validateExpression(expression);
			return Option.none();
		} catch (ParseException e) {
			return Option.option(e.getMessage());
		}
	}
}
