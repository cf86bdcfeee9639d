package com.evdavo.ezchttpnet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.tools.ToolProvider;

import com.evdavo.test.HttpFakes;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** Helpers for the file jobs' tests: multipart bodies, container sign-in, servlet config, plug-in classes. */
class FileJobsSupport {

	/** A multipart POST: form fields (name, value, ...) then one file part. */
	static HttpFakes.Request multipart(String fileName, byte[] content, String... fields) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (int i = 0; i < fields.length; i += 2)
			builder.addTextBody(fields[i], fields[i + 1]);
		builder.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, fileName);
		HttpEntity entity = builder.build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		HttpFakes.Request request = new HttpFakes.Request("POST", null).body(body.toByteArray(), entity.getContentType().getValue());
		request.header("Content-Type", entity.getContentType().getValue());
		request.header("Content-Length", String.valueOf(body.size()));
		return request;
	}

	/** The request as signed in by the container (remote user). */
	static HttpServletRequest signedInAs(HttpServletRequest request, String user) {
		return new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteUser() {
				return user;
			}
		};
	}

	/** Initialises the servlet with a context that knows no mime types and forwards to the given servlets. */
	static <S extends HttpServlet> S init(S servlet, Map<String, HttpServlet> forwards) throws Exception {
		ServletContext context = (ServletContext) Proxy.newProxyInstance(FileJobsSupport.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getRequestDispatcher": return dispatcher((String) a[0], forwards);
			case "log": return null;
			default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});
		servlet.init((ServletConfig) Proxy.newProxyInstance(FileJobsSupport.class.getClassLoader(),
				new Class<?>[] { ServletConfig.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getServletContext": return context;
			case "getInitParameterNames": return Collections.emptyEnumeration();
			case "getServletName": return servlet.getClass().getSimpleName();
			default: return null;
			}
		}));
		return servlet;
	}

	/** Forwards as the container does: servlet path and query parameters of the target, the request attributes kept. */
	private static RequestDispatcher dispatcher(String location, Map<String, HttpServlet> forwards) {
		int q = location.indexOf('?');
		String path = q < 0 ? location : location.substring(0, q);
		return (RequestDispatcher) Proxy.newProxyInstance(FileJobsSupport.class.getClassLoader(),
				new Class<?>[] { RequestDispatcher.class }, (p, m, a) -> {
			HttpServletRequest original = (HttpServletRequest) a[0];
			HttpFakes.Request target = new HttpFakes.Request(original.getMethod(), null);
			target.servletPath = path;
			if (q >= 0)
				for (String pair : location.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					target.param(pair.substring(0, eq), pair.substring(eq + 1));
				}
			for (String name : Collections.list(original.getParameterNames()))
				target.params.putIfAbsent(name, original.getParameterValues(name));
			for (String name : new String[] { "nodeid", "bot" })
				if (original.getAttribute(name) != null)
					target.attributes.put(name, original.getAttribute(name));
			forwards.get(path).service(target.build(), (javax.servlet.ServletResponse) a[1]);
			return null;
		});
	}

	/** Compiles a class of the default package against the test class path and returns its bytes. */
	static byte[] compile(String className, String source) throws Exception {
		File dir = Files.createTempDirectory("plugin").toFile();
		File src = new File(dir, className + ".java");
		Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.getPath(), "-cp", cp, src.getPath()) != 0)
			throw new IllegalStateException("plug-in source does not compile");
		return Files.readAllBytes(new File(dir, className + ".class").toPath());
	}

	/** Source of a plug-in command class: it answers &lt;ran class="its class name"/&gt;. */
	static String pluginSource(String className) {
		return "public class " + className + " extends com.evdavo.ezcnet.EzcCustomSuperClass {\n"
				+ "  public int importRecord(com.evdavo.ezcnet.XmlResponse x, String name, org.jdom2.Element e) {\n"
				+ "    x.addCommandResponse(new org.jdom2.Element(\"ran\").setAttribute(\"class\", getClass().getName()));\n"
				+ "    return 0;\n  }\n}\n";
	}
}
