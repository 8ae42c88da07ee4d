package com.aspose.words;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Aspose.Words Range: text, fields and find/replace of a node. Matches are searched in the run text of
 * each paragraph (they may span runs); the replacement is literal. Matches are always visited forwards.
 */
public class Range {
	private final Node node;

	Range(Node node) {
		this.node = node;
	}

	public String getText() {
		return node.getText();
	}

	public int replace(Pattern pattern, String replacement) {
		return replace(pattern, null, replacement);
	}

	public int replace(Pattern pattern, String replacement, FindReplaceOptions options) {
		return replace(pattern, null, replacement);
	}

	public int replace(Pattern pattern, IReplacingCallback callback, boolean isForward) {
		return replace(pattern, callback, "");
	}

	private int replace(Pattern pattern, IReplacingCallback callback, String replacement) {
		List<Node> scopes = new ArrayList<>();
		if (node instanceof Paragraph || node instanceof Run) scopes.add(node);
		else if (node instanceof CompositeNode) ((CompositeNode) node).collect(NodeType.PARAGRAPH, true, scopes);
		int count = 0;
		try {
			for (Node scope : scopes) count += replaceIn(scope, pattern, callback, replacement);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return count;
	}

	private static List<Run> runs(Node scope) {
		List<Run> l = new ArrayList<>();
		if (scope instanceof Run) l.add((Run) scope);
		else ((CompositeNode) scope).collect(NodeType.RUN, false, l);
		return l;
	}

	private static int offset(List<Run> runs, Run run) {
		int o = 0;
		for (Run r : runs) {
			if (r == run) return o;
			o += r.text.length();
		}
		return -1;
	}

	private static int replaceIn(Node scope, Pattern pattern, IReplacingCallback callback, String replacement) throws Exception {
		int count = 0, from = 0;
		while (true) {
			List<Run> runs = runs(scope);
			StringBuilder sb = new StringBuilder();
			for (Run r : runs) sb.append(r.text);
			Matcher m = pattern.matcher(sb);
			if (from > sb.length() || !m.find(from)) return count;
			if (m.end() == m.start()) {
				from = m.end() + 1;
				continue;
			}
			Run first = split(runs, m.start());
			int at = scope instanceof Run ? m.start() : 0; // a run without a paragraph is not split: the match starts inside it
			String repl = replacement;
			int action = ReplaceAction.REPLACE;
			if (callback != null) {
				ReplacingArgs args = new ReplacingArgs(first, m);
				action = callback.replacing(args);
				repl = args.replacement;
			}
			int len = m.end() - m.start();
			if (action == ReplaceAction.REPLACE && (scope instanceof Run || first.parent != null)) {
				List<Run> now = scope instanceof Run ? runs : runs(first.parent);
				int left = len;
				for (int i = now.indexOf(first); i < now.size() && left > 0; i++) {
					Run r = now.get(i);
					int skip = r == first ? at : 0, cut = Math.min(left, r.text.length() - skip);
					left -= cut;
					r.text = r.text.substring(0, skip) + r.text.substring(skip + cut);
					if (r != first && r.text.isEmpty()) r.remove();
				}
				first.text = first.text.substring(0, at) + repl + first.text.substring(at);
				count++;
				len = repl.length();
			}
			if (scope instanceof Run ? first != scope : first.parent != scope) return count;
			from = offset(runs(scope), first) + at + len;
		}
	}

	/** Splits the run holding the given offset so that a run starts there, and returns that run. */
	private static Run split(List<Run> runs, int at) {
		int o = 0;
		for (Run r : runs) {
			int end = o + r.text.length();
			if (at < end) {
				if (at == o || r.parent == null) return r;
				Run tail = (Run) r.deepClone(true);
				tail.text = r.text.substring(at - o);
				r.text = r.text.substring(0, at - o);
				r.parent.insertAfter(tail, r);
				return tail;
			}
			o = end;
		}
		throw new IllegalStateException("match outside the runs");
	}

	public List<Field> getFields() {
		List<Field> fields = new ArrayList<>();
		for (Node n = node; n != null; n = n.nextPreOrder(node)) {
			if (!(n instanceof FieldStart)) continue;
			StringBuilder code = new StringBuilder();
			int depth = 0;
			boolean inCode = true;
			for (Node e = n.nextPreOrder(node); e != null; e = e.nextPreOrder(node)) {
				int t = e.getNodeType();
				if (t == NodeType.FIELD_START) depth++;
				else if (t == NodeType.FIELD_SEPARATOR && depth == 0) inCode = false;
				else if (t == NodeType.FIELD_END && depth-- == 0) {
					fields.add(new Field((FieldStart) n, (FieldEnd) e, code.toString()));
					break;
				} else if (t == NodeType.RUN && inCode && depth == 0) code.append(e.getText());
			}
		}
		return fields;
	}
}
