package com.soldara.jiraxporter.filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter on the search request views: keeps the request and the response of the current thread, so
 * that a view can write a binary document to the response instead of the view's writer. The "Xporter" entries of
 * the search's and the Export menus are sent on to the bulk export form, for the search or for the one issue.
 */
public class XporterSearchRequestInterceptor implements Filter {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

	public static HttpServletRequest getRequest() {
		return REQUEST.get();
	}

	public static HttpServletResponse getResponse() {
		return RESPONSE.get();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String[] view = String.valueOf(httpRequest.getPathInfo()).split("/");
		boolean single = view.length > 2 && view[1].endsWith("xporter-issue-view");
		if (single || (view.length > 1 && view[1].endsWith("xporter-search-view"))) {
			String jql = single ? "key = " + view[2] : Objects.toString(httpRequest.getParameter("jqlQuery"), "");
			((HttpServletResponse) response).sendRedirect(httpRequest.getContextPath() + "/secure/BulkExport!details.jspa?"
					+ (single ? "singleMode=true&" : "") + "xporterjql=" + URLEncoder.encode(jql, "UTF-8"));
			return;
		}
		REQUEST.set((HttpServletRequest) request);
		RESPONSE.set((HttpServletResponse) response);
		try {
			chain.doFilter(request, response);
		} finally {
			REQUEST.remove();
			RESPONSE.remove();
		}
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}
}
