package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.jsf.listeners.MultiPageMessagesListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The faces context of one page request in a test, as far as the beans read it: the session's
 * attributes, the application map, the request's parameters (plain or multipart) and attributes,
 * and the messages shown.
 */
public class TestFacesContext extends FacesContextWrapper {

    /** The session's attributes. */
    public final Map<String, Object> session;
    public final Map<String, Object> application = new HashMap<String, Object>();
    /** The request's parameters, one value each. */
    public final Map<String, String> parameters = new LinkedHashMap<String, String>();
    /** The request's parameters as its parameter map gives them. */
    public final Map<String, String[]> parameterValues = new HashMap<String, String[]>();
    /** The request's attributes. */
    public final Map<String, Object> attributes = new HashMap<String, Object>();
    /** The messages added to the page. */
    public final List<FacesMessage> messages = new ArrayList<FacesMessage>();
    /** The addresses the response was redirected to. */
    public final List<String> redirects = new ArrayList<String>();

    private final HttpSession httpSession;

    private final ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);

    private HttpServletRequest request;

    private final ExternalContext external = new ExternalContextWrapper() {
        @Override
        public ExternalContext getWrapped() {
            return null;
        }

        @Override
        public Object getRequest() {
            return request;
        }

        @Override
        public Object getSession(boolean create) {
            return httpSession;
        }

        @Override
        public Map<String, Object> getSessionMap() {
            return session;
        }

        @Override
        public Object getContext() {
            return servletContext;
        }

        @Override
        public Map<String, Object> getApplicationMap() {
            return application;
        }

        @Override
        public Map<String, String> getRequestParameterMap() {
            return parameters;
        }

        @Override
        public void redirect(String url) {
            redirects.add(url);
        }
    };

    /** A request of the session with the given attributes; {@link #open()} makes it the current one. */
    public TestFacesContext(Map<String, Object> session) {
        this.session = session;
        httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute":
                        return session.get(args[0]);
                    case "setAttribute":
                        return session.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return session.remove(args[0]);
                    default:
                        return null;
                    }
                });
        request = request(null);
    }

    /** Makes this the current faces context. */
    public TestFacesContext open() {
        setCurrentInstance(this);
        return this;
    }

    /** The request's body is the given fields as a multipart form (name, value, name, value...). */
    public void multipart(String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        body.append("--BOUNDARY--\r\n");
        request = new org.primefaces.webapp.MultipartRequest(request(body.toString().getBytes(StandardCharsets.UTF_8)),
                new ServletFileUpload(new DiskFileItemFactory()));
    }

    private HttpServletRequest request(final byte[] body) {
        final InputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getSession":
                        return httpSession;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "getParameter":
                        return parameters.get(args[0]);
                    case "getParameterNames":
                        return Collections.enumeration(parameters.keySet());
                    case "getParameterMap":
                        return parameterValues;
                    case "getMethod":
                        return "POST";
                    case "getContentType":
                        return body == null ? null : "multipart/form-data; boundary=BOUNDARY";
                    case "getContentLength":
                        return body == null ? 0 : body.length;
                    case "getHeader":
                        return "Content-length".equalsIgnoreCase((String) args[0]) && body != null
                                ? String.valueOf(body.length) : null;
                    case "getInputStream":
                        return new ServletInputStream() {
                            public int read() throws java.io.IOException {
                                return in.read();
                            }

                            public boolean isFinished() {
                                return false;
                            }

                            public boolean isReady() {
                                return true;
                            }

                            public void setReadListener(ReadListener listener) {
                            }
                        };
                    default:
                        return null;
                    }
                });
    }

    @Override
    public FacesContext getWrapped() {
        return null;
    }

    @Override
    public ExternalContext getExternalContext() {
        return external;
    }

    @Override
    public UIViewRoot getViewRoot() {
        return null;
    }

    @Override
    public void addMessage(String clientId, FacesMessage message) {
        messages.add(message);
    }

    @Override
    public Iterator<FacesMessage> getMessages(String clientId) {
        return messages.iterator();
    }

    @Override
    public void release() {
        clear();
    }

    /** Leaves no current faces context. */
    public static void clear() {
        setCurrentInstance(null);
    }

    /** The messages added to the page and those kept in the session for the next page. */
    @SuppressWarnings("unchecked")
    public String messages() {
        StringBuilder all = new StringBuilder();
        List<FacesMessage> kept = (List<FacesMessage>) session.get(MultiPageMessagesListener.SESSION_KEY);
        for (List<FacesMessage> list : List.of(messages, kept == null ? List.<FacesMessage>of() : kept)) {
            for (FacesMessage message : list) {
                all.append(message.getSummary()).append('\n');
            }
        }
        return all.toString();
    }

    public boolean shows(String text) {
        return messages().contains(text);
    }
}
