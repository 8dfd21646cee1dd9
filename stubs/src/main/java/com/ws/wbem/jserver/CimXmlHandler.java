// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.jserver.embed.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The CIM-XML (DSP0200/DSP0201) handler of the server, for simple requests: the instance read
 * operations (EnumerateInstances, EnumerateInstanceNames, GetInstance, Associators,
 * AssociatorNames, References, ReferenceNames), EnumerateClassNames and extrinsic method calls.
 * Any other operation is answered with CIM_ERR_NOT_SUPPORTED. Values are typed by their Java class.
 */
class CimXmlHandler implements RequestHandler {
    private final WBEMServer mServer;

    CimXmlHandler(WBEMServer server) {
        mServer = server;
    }

    public String getHandlerName() {
        return "CIM-XML";
    }

    public void handle(HttpConnection connection, Subject subject) throws IOException {
        String host = null == connection.getRemoteAddress() ? null : connection.getRemoteAddress().getHostString();
        WBEMServerAuthentication auth = new WBEMServerAuthentication(subject, host);
        String id = "0";
        StringBuilder body = new StringBuilder();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element message = child(f.newDocumentBuilder().parse(new ByteArrayInputStream(read(connection.getRequestBody())))
                    .getDocumentElement(), "MESSAGE");
            id = message.getAttribute("ID");
            Element req = child(child(message, "SIMPLEREQ"), null);
            String method = req.getAttribute("NAME");
            boolean intrinsic = "IMETHODCALL".equals(req.getTagName());
            String tag = intrinsic ? "IMETHODRESPONSE" : "METHODRESPONSE";
            body.append('<').append(tag).append(" NAME=\"").append(esc(method)).append("\">");
            try {
                body.append(intrinsic ? intrinsic(req, method, auth) : extrinsic(req, method, auth));
            } catch (WBEMException e) {
                body.append("<ERROR CODE=\"").append(e.getID()).append("\" DESCRIPTION=\"").append(esc(e.getMessage())).append("\"/>");
            }
            body.append("</").append(tag).append('>');
        } catch (Exception e) {
            body.setLength(0);
            body.append("<IMETHODRESPONSE NAME=\"\"><ERROR CODE=\"").append(WBEMException.CIM_ERR_FAILED)
                    .append("\" DESCRIPTION=\"").append(esc(String.valueOf(e))).append("\"/></IMETHODRESPONSE>");
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\""
                + esc(id) + "\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP>" + body + "</SIMPLERSP></MESSAGE></CIM>\n").getBytes("UTF-8");
        connection.getResponseHeaders().addHeader("Content-Type", "application/xml; charset=\"utf-8\"");
        connection.getResponseHeaders().addHeader("CIMOperation", "MethodResponse");
        connection.sendResponseHeaders(200, bytes.length);
        OutputStream out = connection.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    private String intrinsic(Element call, String method, WBEMServerAuthentication auth) throws WBEMException {
        String ns = namespace(child(call, "LOCALNAMESPACEPATH"));
        Map<String, Element> params = new HashMap<String, Element>();
        for (Element p : children(call, "IPARAMVALUE")) {
            params.put(p.getAttribute("NAME"), p);
        }
        String[] props = stringArray(params.get("PropertyList"));
        CIMObjectPath op = objectName(params.get(params.containsKey("ObjectName") ? "ObjectName"
                : params.containsKey("InstanceName") ? "InstanceName" : "ClassName"), ns);
        String assocClass = className(params.get("AssocClass"));
        String role = text(params.get("Role"));
        StringBuilder sb = new StringBuilder("<IRETURNVALUE>");
        if ("EnumerateInstances".equals(method) || "EnumerateInstanceNames".equals(method)) {
            boolean names = method.endsWith("Names");
            CloseableIterator<CIMInstance> it = mServer.enumerateInstances(op, !"FALSE".equalsIgnoreCase(text(params.get("DeepInheritance"))),
                    props, auth);
            while (it.hasNext()) {
                CIMInstance ci = it.next();
                sb.append(names ? instanceName(ci.getObjectPath())
                        : "<VALUE.NAMEDINSTANCE>" + instanceName(ci.getObjectPath()) + instance(ci) + "</VALUE.NAMEDINSTANCE>");
            }
            if (it instanceof CloseableAddableIterator && null != ((CloseableAddableIterator<?>) it).getWBEMException()) {
                throw ((CloseableAddableIterator<?>) it).getWBEMException();
            }
        } else if ("GetInstance".equals(method)) {
            sb.append(instance(mServer.getInstance(op, props, auth)));
        } else if (method.startsWith("Associator") || method.startsWith("Reference")) {
            boolean names = method.endsWith("Names");
            CloseableIterator<CIMInstance> it = method.startsWith("Associator")
                    ? mServer.associatorInstances(op, assocClass, className(params.get("ResultClass")), role,
                            text(params.get("ResultRole")), props, auth)
                    : mServer.referenceInstances(op, className(params.get("ResultClass")), role, props, auth);
            while (it.hasNext()) {
                CIMInstance ci = it.next();
                sb.append(names ? "<OBJECTPATH>" + instancePath(ci.getObjectPath()) + "</OBJECTPATH>"
                        : "<VALUE.OBJECTWITHPATH>" + instancePath(ci.getObjectPath()) + instance(ci) + "</VALUE.OBJECTWITHPATH>");
            }
        } else if ("EnumerateClassNames".equals(method)) {
            CloseableIterator<CIMObjectPath> it = mServer.enumerateClassNames(op, "TRUE".equalsIgnoreCase(text(params.get("DeepInheritance"))), auth);
            while (it.hasNext()) {
                sb.append("<CLASSNAME NAME=\"").append(esc(it.next().getObjectName())).append("\"/>");
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, method + " is not supported");
        }
        return sb.append("</IRETURNVALUE>").toString();
    }

    private String extrinsic(Element call, String method, WBEMServerAuthentication auth) throws WBEMException {
        Element target = child(call, null);
        String ns = namespace(child(target, "LOCALNAMESPACEPATH"));
        Element name = child(target, "INSTANCENAME");
        CIMObjectPath op = null != name ? instanceName(name, ns)
                : new CIMObjectPath(null, null, null, ns, child(target, "CLASSNAME").getAttribute("NAME"), null);
        List<CIMArgument<?>> in = new ArrayList<CIMArgument<?>>();
        for (Element p : children(call, "PARAMVALUE")) {
            in.add(argument(p, ns));
        }
        ArrayList<CIMArgument<?>> out = new ArrayList<CIMArgument<?>>();
        Object rv = mServer.invokeMethod(op, method, in.toArray(new CIMArgument<?>[in.size()]), out, auth);
        StringBuilder sb = new StringBuilder();
        if (null != rv) {
            sb.append("<RETURNVALUE PARAMTYPE=\"").append(type(rv.getClass())).append("\">").append(value(rv)).append("</RETURNVALUE>");
        }
        for (CIMArgument<?> a : out) {
            if (null != a) {
                sb.append("<PARAMVALUE NAME=\"").append(esc(a.getName())).append("\">")
                        .append(null == a.getValue() ? "" : value(a.getValue())).append("</PARAMVALUE>");
            }
        }
        return sb.toString();
    }

    /**
     * An input argument, typed by its PARAMTYPE (a reference when it holds one).
     */
    private static CIMArgument<?> argument(Element p, String ns) {
        String name = p.getAttribute("NAME");
        String type = p.getAttribute("PARAMTYPE");
        Element v = child(p, null);
        if (null == v) {
            return new CIMArgument<Object>(name, CIMDataType.STRING_T, null);
        }
        if ("VALUE.REFERENCE".equals(v.getTagName())) {
            CIMObjectPath ref = reference(v, ns);
            return new CIMArgument<CIMObjectPath>(name, new CIMDataType(ref.getObjectName()), ref);
        }
        if ("VALUE.REFARRAY".equals(v.getTagName())) {
            List<Element> refs = children(v, "VALUE.REFERENCE");
            CIMObjectPath[] paths = new CIMObjectPath[refs.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = reference(refs.get(i), ns);
            }
            return new CIMArgument<CIMObjectPath[]>(name, new CIMDataType(paths.length > 0 ? paths[0].getObjectName() : "", paths.length), paths);
        }
        if ("VALUE.ARRAY".equals(v.getTagName())) {
            String[] texts = stringArray(p);
            if ("uint16".equals(type)) {
                UnsignedInteger16[] values = new UnsignedInteger16[texts.length];
                for (int i = 0; i < texts.length; i++) {
                    values[i] = new UnsignedInteger16(texts[i]);
                }
                return new CIMArgument<UnsignedInteger16[]>(name, CIMDataType.UINT16_ARRAY_T, values);
            }
            return new CIMArgument<String[]>(name, CIMDataType.STRING_ARRAY_T, texts);
        }
        String t = v.getTextContent();
        if ("boolean".equals(type)) {
            return new CIMArgument<Boolean>(name, CIMDataType.BOOLEAN_T, Boolean.valueOf(t.trim()));
        } else if ("uint8".equals(type)) {
            return new CIMArgument<UnsignedInteger8>(name, CIMDataType.UINT8_T, new UnsignedInteger8(t.trim()));
        } else if ("uint16".equals(type)) {
            return new CIMArgument<UnsignedInteger16>(name, CIMDataType.UINT16_T, new UnsignedInteger16(t.trim()));
        } else if ("uint32".equals(type)) {
            return new CIMArgument<UnsignedInteger32>(name, CIMDataType.UINT32_T, new UnsignedInteger32(Long.parseLong(t.trim())));
        } else if ("uint64".equals(type)) {
            return new CIMArgument<UnsignedInteger64>(name, CIMDataType.UINT64_T, new UnsignedInteger64(t.trim()));
        }
        return new CIMArgument<String>(name, CIMDataType.STRING_T, t);
    }

    private static CIMObjectPath objectName(Element param, String ns) {
        Element e = null == param ? null : child(param, null);
        if (null == e) {
            return new CIMObjectPath(null, null, null, ns, null, null);
        }
        return "INSTANCENAME".equals(e.getTagName()) ? instanceName(e, ns) : new CIMObjectPath(null, null, null, ns, e.getAttribute("NAME"), null);
    }

    private static CIMObjectPath instanceName(Element e, String ns) {
        List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
        for (Element kb : children(e, "KEYBINDING")) {
            Element v = child(kb, null);
            String name = kb.getAttribute("NAME");
            if ("VALUE.REFERENCE".equals(v.getTagName())) {
                CIMObjectPath ref = reference(v, ns);
                keys.add(new CIMProperty<CIMObjectPath>(name, new CIMDataType(ref.getObjectName()), ref, true));
            } else if ("boolean".equals(v.getAttribute("VALUETYPE"))) {
                keys.add(new CIMProperty<Boolean>(name, CIMDataType.BOOLEAN_T, Boolean.valueOf(v.getTextContent().trim()), true));
            } else {
                keys.add(new CIMProperty<String>(name, CIMDataType.STRING_T, v.getTextContent(), true));
            }
        }
        return new CIMObjectPath(null, null, null, ns, e.getAttribute("CLASSNAME"), keys.toArray(new CIMProperty<?>[keys.size()]));
    }

    /**
     * VALUE.REFERENCE holding an INSTANCEPATH, LOCALINSTANCEPATH or INSTANCENAME.
     */
    private static CIMObjectPath reference(Element valueReference, String ns) {
        Element path = child(valueReference, null);
        if ("INSTANCENAME".equals(path.getTagName())) {
            return instanceName(path, ns);
        }
        Element nsPath = child(path, "NAMESPACEPATH");
        Element local = null != nsPath ? child(nsPath, "LOCALNAMESPACEPATH") : child(path, "LOCALNAMESPACEPATH");
        return instanceName(child(path, "INSTANCENAME"), null == local ? ns : namespace(local));
    }

    private static String namespace(Element localNamespacePath) {
        StringBuilder sb = new StringBuilder();
        for (Element n : children(localNamespacePath, "NAMESPACE")) {
            sb.append(sb.length() > 0 ? "/" : "").append(n.getAttribute("NAME"));
        }
        return sb.toString();
    }

    private static String className(Element param) {
        Element c = null == param ? null : child(param, "CLASSNAME");
        return null == c ? null : c.getAttribute("NAME");
    }

    private static String text(Element param) {
        Element v = null == param ? null : child(param, "VALUE");
        return null == v ? null : v.getTextContent();
    }

    private static String[] stringArray(Element param) {
        Element a = null == param ? null : child(param, "VALUE.ARRAY");
        if (null == a) {
            return null;
        }
        List<Element> values = children(a, "VALUE");
        String[] result = new String[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i).getTextContent();
        }
        return result;
    }

    private static Element child(Element e, String tag) {
        List<Element> all = null == e ? new ArrayList<Element>() : children(e, tag);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The child elements with that tag, or all of them for a null tag.
     */
    private static List<Element> children(Element e, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = null == e ? null : e.getFirstChild(); null != n; n = n.getNextSibling()) {
            if (n instanceof Element && (null == tag || tag.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String instance(CIMInstance ci) {
        StringBuilder sb = new StringBuilder("<INSTANCE CLASSNAME=\"").append(esc(ci.getClassName())).append("\">");
        for (CIMProperty<?> p : ci.getProperties()) {
            Object v = p.getValue();
            String name = esc(p.getName());
            if (v instanceof CIMObjectPath) {
                sb.append("<PROPERTY.REFERENCE NAME=\"").append(name).append("\">").append(value(v)).append("</PROPERTY.REFERENCE>");
            } else if (null != v && v.getClass().isArray()) {
                sb.append("<PROPERTY.ARRAY NAME=\"").append(name).append("\" TYPE=\"").append(type(v.getClass().getComponentType()))
                        .append("\">").append(value(v)).append("</PROPERTY.ARRAY>");
            } else {
                sb.append("<PROPERTY NAME=\"").append(name).append("\" TYPE=\"").append(null == v ? "string" : type(v.getClass()))
                        .append(v instanceof CIMInstance ? "\" EmbeddedObject=\"instance" : "").append("\">")
                        .append(null == v ? "" : value(v)).append("</PROPERTY>");
            }
        }
        return sb.append("</INSTANCE>").toString();
    }

    private static String instanceName(CIMObjectPath op) {
        StringBuilder sb = new StringBuilder("<INSTANCENAME CLASSNAME=\"").append(esc(op.getObjectName())).append("\">");
        for (CIMProperty<?> k : op.getKeys()) {
            Object v = k.getValue();
            sb.append("<KEYBINDING NAME=\"").append(esc(k.getName())).append("\">");
            if (v instanceof CIMObjectPath) {
                sb.append(value(v));
            } else {
                sb.append("<KEYVALUE VALUETYPE=\"").append(v instanceof Boolean ? "boolean" : v instanceof Number ? "numeric" : "string")
                        .append("\">").append(null == v ? "" : text(v)).append("</KEYVALUE>");
            }
            sb.append("</KEYBINDING>");
        }
        return sb.append("</INSTANCENAME>").toString();
    }

    private static String instancePath(CIMObjectPath op) {
        StringBuilder sb = new StringBuilder("<INSTANCEPATH><NAMESPACEPATH><HOST>")
                .append(esc(null == op.getHost() ? "localhost" : op.getHost())).append("</HOST><LOCALNAMESPACEPATH>");
        for (String n : String.valueOf(op.getNamespace()).split("/")) {
            sb.append("<NAMESPACE NAME=\"").append(esc(n)).append("\"/>");
        }
        return sb.append("</LOCALNAMESPACEPATH></NAMESPACEPATH>").append(instanceName(op)).append("</INSTANCEPATH>").toString();
    }

    /**
     * VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY; an embedded instance as escaped text.
     * An array leaves out its null and empty elements: VALUE.ARRAY holds VALUE elements with text.
     */
    private static String value(Object v) {
        if (v instanceof CIMObjectPath) {
            return "<VALUE.REFERENCE>" + instancePath((CIMObjectPath) v) + "</VALUE.REFERENCE>";
        }
        if (v.getClass().isArray()) {
            boolean refs = CIMObjectPath.class.isAssignableFrom(v.getClass().getComponentType());
            StringBuilder sb = new StringBuilder(refs ? "<VALUE.REFARRAY>" : "<VALUE.ARRAY>");
            for (int i = 0; i < Array.getLength(v); i++) {
                Object e = Array.get(v, i);
                if (null != e && (refs || text(e).length() > 0)) {
                    sb.append(refs ? value(e) : "<VALUE>" + text(e) + "</VALUE>");
                }
            }
            return sb.append(refs ? "</VALUE.REFARRAY>" : "</VALUE.ARRAY>").toString();
        }
        return "<VALUE>" + (v instanceof CIMInstance ? esc(instance((CIMInstance) v)) : text(v)) + "</VALUE>";
    }

    private static String text(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? "TRUE" : "FALSE";
        }
        return esc(v instanceof CIMDateTime ? ((CIMDateTime) v).getDateTimeString() : v.toString());
    }

    private static String type(Class<?> c) {
        if (Boolean.class == c || boolean.class == c) {
            return "boolean";
        } else if (UnsignedInteger8.class == c) {
            return "uint8";
        } else if (UnsignedInteger16.class == c || int.class == c || Integer.class == c) {
            return "uint16";
        } else if (UnsignedInteger32.class == c) {
            return "uint32";
        } else if (UnsignedInteger64.class == c || long.class == c || Long.class == c) {
            return "uint64";
        } else if (CIMDateTime.class.isAssignableFrom(c)) {
            return "datetime";
        } else if (CIMObjectPath.class.isAssignableFrom(c)) {
            return "reference";
        }
        return "string";
    }

    private static String esc(String s) {
        return null == s ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; null != in && (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
