package com.evdavo.test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Plain in-memory HttpServletRequest/HttpServletResponse for driving the servlets in tests. */
public class HttpFakes {

	public static class Request {
		public String method = "GET", pathInfo, servletPath = "", queryString, contentType, requestURI;
		public byte[] body = new byte[0];
		public final Map<String, String[]> params = new LinkedHashMap<>();
		public final Map<String, String> headers = new HashMap<>();
		public final List<Cookie> cookies = new ArrayList<>();
		public final Map<String, Object> attributes = new HashMap<>();

		public Request(String method, String pathInfo) { this.method = method; this.pathInfo = pathInfo; }
		public Request param(String k, String v) { params.put(k, new String[] { v }); return this; }
		public Request header(String k, String v) { headers.put(k.toLowerCase(), v); return this; }
		public Request cookie(String k, String v) { cookies.add(new Cookie(k, v)); return this; }
		public Request body(String s) { body = s.getBytes(StandardCharsets.UTF_8); return this; }
		public Request body(byte[] b, String type) { body = b; contentType = type; return this; }

		public HttpServletRequest build() {
			ByteArrayInputStream in = new ByteArrayInputStream(body);
			ServletInputStream sin = new ServletInputStream() {
				public int read() { return in.read(); }
				public int read(byte[] b, int o, int l) { return in.read(b, o, l); }
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			};
			return (HttpServletRequest) Proxy.newProxyInstance(HttpFakes.class.getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getMethod": return method;
				case "getPathInfo": return pathInfo;
				case "getServletPath": return servletPath;
				case "getContextPath": return "";
				case "getRequestURI": return requestURI != null ? requestURI : servletPath + (pathInfo == null ? "" : pathInfo);
				case "getRequestURL": return new StringBuffer("http://localhost:8080" + servletPath + (pathInfo == null ? "" : pathInfo));
				case "getQueryString": return queryString;
				case "getParameter": { String[] v = params.get(a[0]); return v == null ? null : v[0]; }
				case "getParameterValues": return params.get(a[0]);
				case "getParameterMap": return params;
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getHeader": return headers.get(((String) a[0]).toLowerCase());
				case "getHeaders": { String v = headers.get(((String) a[0]).toLowerCase()); return Collections.enumeration(v == null ? Collections.emptyList() : Collections.singletonList(v)); }
				case "getHeaderNames": return Collections.enumeration(headers.keySet());
				case "getIntHeader": { String v = headers.get(((String) a[0]).toLowerCase()); return v == null ? -1 : Integer.parseInt(v); }
				case "getDateHeader": return -1L;
				case "getCookies": return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
				case "getInputStream": return sin;
				case "getReader": return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				case "getContentType": return contentType;
				case "getContentLength": return body.length;
				case "getContentLengthLong": return (long) body.length;
				case "getCharacterEncoding": return "UTF-8";
				case "getRemoteAddr": case "getLocalAddr": return "127.0.0.1";
				case "getRemoteHost": case "getServerName": case "getLocalName": return "localhost";
				case "getServerPort": case "getLocalPort": return 8080;
				case "getScheme": return "http";
				case "getProtocol": return "HTTP/1.1";
				case "isSecure": return false;
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				case "getLocale": return java.util.Locale.ENGLISH;
				case "getSession": return null;
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				case "toString": return "fake request " + method + " " + pathInfo;
				default: return primitiveDefault(m.getReturnType());
				}
			});
		}
	}

	public static class Response {
		public int status = 200;
		public String contentType, message;
		public final Map<String, String> headers = new HashMap<>();
		public final List<Cookie> cookies = new ArrayList<>();
		public final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private PrintWriter writer;

		public String text() { if (writer != null) writer.flush(); return new String(out.toByteArray(), StandardCharsets.UTF_8); }
		public byte[] bytes() { if (writer != null) writer.flush(); return out.toByteArray(); }

		public HttpServletResponse build() {
			ServletOutputStream sout = new ServletOutputStream() {
				public void write(int b) { out.write(b); }
				public void write(byte[] b, int o, int l) { out.write(b, o, l); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener l) { }
			};
			return (HttpServletResponse) Proxy.newProxyInstance(HttpFakes.class.getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getOutputStream": return sout;
				case "getWriter": if (writer == null) writer = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8)); return writer;
				case "setStatus": status = (Integer) a[0]; if (a.length > 1) message = (String) a[1]; return null;
				case "sendError": status = (Integer) a[0]; if (a.length > 1) message = (String) a[1]; return null;
				case "getStatus": return status;
				case "setContentType": contentType = (String) a[0]; return null;
				case "getContentType": return contentType;
				case "setHeader": case "addHeader": headers.put(((String) a[0]).toLowerCase(), (String) a[1]); return null;
				case "setContentLength": case "setContentLengthLong": headers.put("content-length", String.valueOf(a[0])); return null;
				case "setIntHeader": case "addIntHeader": case "setDateHeader": case "addDateHeader": headers.put(((String) a[0]).toLowerCase(), String.valueOf(a[1])); return null;
				case "getHeader": return headers.get(((String) a[0]).toLowerCase());
				case "containsHeader": return headers.containsKey(((String) a[0]).toLowerCase());
				case "addCookie": if (out.size() == 0) cookies.add((Cookie) a[0]); return null; // dropped once output went out, as by a committed response
				case "sendRedirect": status = 302; headers.put("location", (String) a[0]); return null;
				case "getCharacterEncoding": return "UTF-8";
				case "isCommitted": return false;
				case "encodeURL": case "encodeRedirectURL": return a[0];
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				case "toString": return "fake response";
				default: return primitiveDefault(m.getReturnType());
				}
			});
		}
	}

	static Object primitiveDefault(Class<?> type) {
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == boolean.class) return false;
		return null;
	}
}
