/*
 * Parses the JQL subset into a predicate over an issue and the searching user, plus a comparator;
 * find() then filters and sorts JiraData's issues with them. Parser tokenises the whole text
 * first, then descends or, and, not and clause, each clause capturing field, operator and operand
 * as lambdas evaluated later per issue. values() lists every form of a field's value that may
 * match, and compare() matches them as dates, numbers or case-insensitive text. A parse failure is
 * an IllegalArgumentException, which parse() turns into a ParseResult with a null query and one
 * error message.
 */
package standin;

import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import standin.JiraData.IssueData;

/**
 * Stand-in for Jira's JQL: a parsed query of the subset the plug-in passes on. Clauses
 * {@code field = != ~ !~ < > <= >= value}, {@code field [not] in (values)}, {@code field is [not] EMPTY},
 * joined by AND, OR, NOT and parentheses, then {@code ORDER BY field [ASC|DESC], ...}; values are
 * words, quoted text, EMPTY or the functions currentUser() and now(). Dates are "yyyy-MM-dd[ HH:mm]" or
 * offsets from now such as "-7d" (w, d, h, m).
 */
final class Jql implements Query {

	private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|<=|>=|[=~<>(),]|[^\\s=!~<>(),\"']+)");
	/**
	 * One period per value only, such as "-7d"; Jira also takes combined periods such as "4w 2d",
	 * which this pattern does not match.
	 */
	private static final Pattern OFFSET = Pattern.compile("([-+]?\\d+)([wdhm])");
	private static final List<String> DATE_FIELDS = Arrays.asList("created", "updated", "due", "duedate", "resolved", "resolutiondate");
	/**
	 * Only these system fields are known; other system fields that Jira has, such as lastViewed,
	 * are rejected here as not existing.
	 */
	private static final List<String> FIELDS = Arrays.asList("project", "key", "issuekey", "id", "issuetype", "type", "status",
			"priority", "resolution", "assignee", "reporter", "creator", "labels", "component", "fixversion", "affectedversion",
			"parent", "summary", "description", "environment", "comment", "text", "watcher", "votes");

	private final String text;
	private final BiPredicate<IssueData, ApplicationUser> where;
	private final Comparator<IssueData> order;
	private final JiraData jira;

	private Jql(String text, BiPredicate<IssueData, ApplicationUser> where, Comparator<IssueData> order, JiraData jira) {
		this.text = text;
		this.where = where;
		this.order = order;
		this.jira = jira;
	}

	@Override
	public String getQueryString() {
		return text;
	}

	/** The issues the query selects for this user (before the browse permission check), in its order. */
	List<IssueData> find(ApplicationUser user) {
		return jira.issues().stream().filter(i -> where.test(i, user)).sorted(order).collect(Collectors.toList());
	}

	static ParseResult parse(String text, JiraData jira) {
		Errors errors = new Errors();
		try {
			return new ParseResult(new Parser(text == null ? "" : text, jira).query(), errors);
		} catch (IllegalArgumentException e) {
			errors.add("Error in the JQL Query: " + e.getMessage());
			return new ParseResult(null, errors);
		}
	}

	/** The parse errors; printed as a list. */
	private static final class Errors extends ArrayList<String> implements MessageSet {
	}

	/** Recursive descent over the tokens of the query text. */
	private static final class Parser {

		private final String text;
		private final JiraData jira;
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		Parser(String text, JiraData jira) {
			this.text = text;
			this.jira = jira;
			Matcher m = TOKEN.matcher(text);
			int end = 0;
			while (m.find() && m.start() == end) {
				tokens.add(m.group(1));
				end = m.end();
			}
			if (!text.substring(end).trim().isEmpty()) {
				throw new IllegalArgumentException("The quoted string starting at '" + text.substring(end).trim() + "' is not closed.");
			}
		}

		Jql query() {
			BiPredicate<IssueData, ApplicationUser> where = pos < tokens.size() && !isWord("ORDER") ? or() : (i, u) -> true;
			Comparator<IssueData> order = (a, b) -> 0;
			if (accept("ORDER")) {
				expect("BY");
				do {
					String field = field();
					Comparator<IssueData> by = Comparator.comparing(i -> sortKey(i, field),
							Comparator.nullsLast((a, b) -> Objects.requireNonNullElse(compare(a, b), 0)));
					if (accept("DESC")) {
						by = by.reversed();
					} else {
						accept("ASC");
					}
					order = order.thenComparing(by);
				} while (accept(","));
			}
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("Expecting either 'OR' or 'AND' but got '" + tokens.get(pos) + "'.");
			}
			return new Jql(text, where, order, jira);
		}

		private BiPredicate<IssueData, ApplicationUser> or() {
			BiPredicate<IssueData, ApplicationUser> c = and();
			while (accept("OR")) {
				c = c.or(and());
			}
			return c;
		}

		private BiPredicate<IssueData, ApplicationUser> and() {
			BiPredicate<IssueData, ApplicationUser> c = not();
			while (accept("AND")) {
				c = c.and(not());
			}
			return c;
		}

		private BiPredicate<IssueData, ApplicationUser> not() {
			if (accept("NOT")) {
				return not().negate();
			}
			if (accept("(")) {
				BiPredicate<IssueData, ApplicationUser> c = or();
				expect(")");
				return c;
			}
			return clause();
		}

		private BiPredicate<IssueData, ApplicationUser> clause() {
			String field = field();
			if (accept("IS")) {
				boolean negated = accept("NOT");
				if (!accept("EMPTY") && !accept("NULL")) {
					throw new IllegalArgumentException("Expecting 'EMPTY' after 'is' but got '" + next() + "'.");
				}
				return (i, u) -> values(i, field).isEmpty() != negated;
			}
			boolean negated = accept("NOT");
			if (negated || accept("IN")) {
				if (negated) {
					expect("IN");
				}
				expect("(");
				List<Function<ApplicationUser, Object>> list = new ArrayList<>();
				do {
					list.add(operand(field));
				} while (accept(","));
				expect(")");
				return (i, u) -> values(i, field).stream().anyMatch(v -> list.stream().anyMatch(o -> equal(v, o.apply(u)))) != negated;
			}
			String op = next();
			if (!Arrays.asList("=", "!=", "~", "!~", "<", ">", "<=", ">=").contains(op)) {
				throw new IllegalArgumentException("Expecting an operator after '" + field + "' but got '" + op + "'.");
			}
			if (accept("EMPTY") || accept("NULL")) {
				return (i, u) -> values(i, field).isEmpty() == op.equals("=");
			}
			Function<ApplicationUser, Object> operand = operand(field);
			switch (op) {
			case "=":
				return (i, u) -> values(i, field).stream().anyMatch(v -> equal(v, operand.apply(u)));
			case "!=":
				return (i, u) -> !values(i, field).isEmpty() && values(i, field).stream().noneMatch(v -> equal(v, operand.apply(u)));
			case "~":
				return (i, u) -> values(i, field).stream().anyMatch(v -> contains(v, operand.apply(u)));
			case "!~":
				return (i, u) -> values(i, field).stream().noneMatch(v -> contains(v, operand.apply(u)));
			default:
				return (i, u) -> values(i, field).stream().anyMatch(v -> {
					Integer c = compare(v, operand.apply(u));
					return c != null && (op.contains("=") && c == 0 || op.startsWith("<") && c < 0 || op.startsWith(">") && c > 0);
				});
			}
		}

		/** A field name: a system field (lower case) or a custom field as "customfield_N". */
		private String field() {
			String name = value(next());
			Matcher cf = Pattern.compile("cf\\[(\\d+)\\]", Pattern.CASE_INSENSITIVE).matcher(name);
			CustomField custom = cf.matches() ? (CustomField) jira.getField("customfield_" + cf.group(1)) : jira.getCustomFieldObjectByName(name);
			if (custom != null) {
				return custom.getId();
			}
			if (!FIELDS.contains(name.toLowerCase()) && !DATE_FIELDS.contains(name.toLowerCase())) {
				throw new IllegalArgumentException("Field '" + name + "' does not exist or you do not have permission to view it.");
			}
			return name.toLowerCase();
		}

		/** A value, or a function of the searching user. */
		private Function<ApplicationUser, Object> operand(String field) {
			String token = next();
			if (accept("(")) {
				expect(")");
				// Only currentUser() and now() exist in this stub; any other Jira function, such
				// as membersOf() or startOfDay(), fails the parse here.
				if (token.equalsIgnoreCase("currentUser")) {
					return u -> u == null ? null : u.getName();
				}
				if (token.equalsIgnoreCase("now")) {
					return u -> new Date();
				}
				throw new IllegalArgumentException("Unable to find JQL function '" + token + "()'.");
			}
			String value = value(token);
			if (DATE_FIELDS.contains(field) && date(value) == null) {
				throw new IllegalArgumentException("Date value '" + value + "' for field '" + field + "' is invalid.");
			}
			return u -> value;
		}

		private String next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("Unexpected end of the query.");
			}
			return tokens.get(pos++);
		}

		private boolean isWord(String word) {
			return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
		}

		private boolean accept(String word) {
			boolean found = isWord(word);
			pos += found ? 1 : 0;
			return found;
		}

		private void expect(String word) {
			if (!accept(word)) {
				throw new IllegalArgumentException("Expecting '" + word + "' but got '" + (pos < tokens.size() ? tokens.get(pos) : "the end of the query") + "'.");
			}
		}

		private static String value(String token) {
			boolean quoted = token.length() > 1 && (token.startsWith("\"") || token.startsWith("'"));
			return quoted ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
		}

		/** The sort value: issue keys by id, constants by rank (the first in the data file ranks highest). */
		private Object sortKey(IssueData issue, String field) {
			switch (field) {
			case "key":
			case "issuekey":
			case "id":
				return issue.id;
			case "issuetype":
			case "type":
			case "status":
			case "priority":
			case "resolution":
				List<JiraData.Constant> constants = jira.constants(field);
				Object id = values(issue, field).stream().findFirst().orElse(null);
				return id == null ? null : -constants.indexOf(jira.constant(constants, id.toString()));
			default:
				return values(issue, field).stream().findFirst().orElse(null);
			}
		}

		/** The values an issue has for a field; each may match (a project by key, name or id). */
		private List<Object> values(IssueData i, String field) {
			Stream<Object> values;
			switch (field) {
			case "project":
				values = Stream.of(i.project.key, i.project.name, i.project.id);
				break;
			case "key":
			case "issuekey":
			case "id":
				values = Stream.of(i.key, i.id);
				break;
			case "issuetype":
			case "type":
				values = Stream.of(i.type, i.getIssueType().getName());
				break;
			case "status":
				values = Stream.of(i.status, i.getStatus().getName());
				break;
			case "priority":
				values = i.priority == null ? Stream.empty() : Stream.of(i.priority, i.getPriority().getName());
				break;
			case "resolution":
				values = i.resolution == null ? Stream.empty() : Stream.of(i.resolution, i.getResolution().getName());
				break;
			case "assignee":
				values = Stream.of(i.assignee);
				break;
			case "reporter":
				values = Stream.of(i.reporter);
				break;
			case "creator":
				values = Stream.of(i.creator);
				break;
			case "labels":
				values = i.labels.stream().map(Object.class::cast);
				break;
			case "component":
				values = i.getComponents().stream().flatMap(c -> Stream.of(c.getName(), c.getId()));
				break;
			case "fixversion":
				values = i.fixVersions.stream().map(Object.class::cast);
				break;
			case "affectedversion":
				values = i.affectedVersions.stream().map(Object.class::cast);
				break;
			case "parent":
				values = i.parent == null ? Stream.empty() : Stream.of(i.parent, i.getParentId());
				break;
			case "summary":
				values = Stream.of(i.summary);
				break;
			case "description":
				values = Stream.of(i.description);
				break;
			case "environment":
				values = Stream.of(i.environment);
				break;
			case "comment":
				values = jira.getComments(i).stream().map(c -> c.getBody());
				break;
			case "text":
				values = Stream.concat(Stream.of(i.summary, i.description, i.environment), jira.getComments(i).stream().map(c -> c.getBody()));
				break;
			case "watcher":
				values = i.watchers.stream().map(Object.class::cast);
				break;
			case "votes":
				values = Stream.of(i.votes);
				break;
			case "created":
				values = Stream.of(i.created);
				break;
			case "updated":
				values = Stream.of(i.updated);
				break;
			case "due":
			case "duedate":
				values = Stream.of(i.due);
				break;
			case "resolved":
			case "resolutiondate":
				values = Stream.of(i.resolved);
				break;
			default:
				Object value = i.values.get(Long.valueOf(field.substring("customfield_".length())));
				values = value instanceof Collection ? ((Collection<?>) value).stream().map(Object.class::cast)
						: value instanceof Map ? ((Map<?, ?>) value).values().stream().map(Object.class::cast) : Stream.of(value);
			}
			return values.filter(v -> v != null).collect(Collectors.toList());
		}
	}

	private static boolean equal(Object value, Object operand) {
		Integer c = compare(value, operand);
		return c != null && c == 0;
	}

	private static boolean contains(Object value, Object operand) {
		String text = value.toString().toLowerCase();
		// Here ~ wants every word of the operand as a case-insensitive substring, with * simply
		// dropped; Jira matches whole indexed words with stemming, so "win" finds "windows" here
		// but not in Jira.
		return operand != null && Arrays.stream(operand.toString().toLowerCase().replace("*", "").split("\\s+")).allMatch(text::contains);
	}

	/** Compares an issue's value with a query value as dates, numbers or text (ignoring case); null when they do not compare. */
	private static Integer compare(Object value, Object operand) {
		if (operand == null) {
			return null;
		}
		if (value instanceof Date) {
			Date date = operand instanceof Date ? (Date) operand : date(operand.toString());
			return date == null ? null : ((Date) value).compareTo(date);
		}
		if (value instanceof Number) {
			try {
				return Double.compare(((Number) value).doubleValue(), Double.parseDouble(operand.toString()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return value.toString().compareToIgnoreCase(operand.toString());
	}

	private static Date date(String text) {
		Matcher offset = OFFSET.matcher(text.trim());
		if (offset.matches()) {
			long unit = new long[] { 604800, 86400, 3600, 60 }["wdhm".indexOf(offset.group(2))];
			return new Date(System.currentTimeMillis() + Long.parseLong(offset.group(1)) * unit * 1000);
		}
		try {
			return JiraData.parseDate(text);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
