package com.soldara.jiraxporter.filter;

import java.io.IOException;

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
 * that a view can write a binary document to the response instead of the view's writer.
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
