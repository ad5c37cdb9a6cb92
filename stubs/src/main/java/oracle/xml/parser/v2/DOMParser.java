// Stand-in for the maker's XML DOM parser: parses with the JDK parser and hands out the document
// as XMLDocument/XMLNode views.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser {

    private boolean preserveWhitespace = true;
    private XMLDocument document;

    public DOMParser() {
    }

    /** With false, text nodes holding only white space are dropped. */
    public void setPreserveWhitespace(boolean preserve) {
        this.preserveWhitespace = preserve;
    }

    public void parse(InputStream in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    public void parse(Reader in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    public void parse(URL url) throws SAXException, IOException {
        try (InputStream in = url.openStream()) {
            InputSource src = new InputSource(in);
            src.setSystemId(url.toExternalForm());
            parse(src);
        }
    }

    public void parse(InputSource source) throws SAXException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.parse(source);
            if (!preserveWhitespace) {
                strip(doc);
            }
            document = (XMLDocument) view(doc);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public XMLDocument getDocument() {
        return document;
    }

    private static void strip(Node n) {
        Node c = n.getFirstChild();
        while (c != null) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) {
                n.removeChild(c);
            } else {
                strip(c);
            }
            c = next;
        }
    }

    private static final Map<Node, Object> VIEWS = new WeakHashMap<>();

    /** The XMLNode view of a JDK node (the same view each time). */
    static Object view(Object value) {
        if (!(value instanceof Node) || value instanceof XMLNode) {
            if (value instanceof NodeList && !(value instanceof Node)) {
                return list((NodeList) value);
            }
            if (value instanceof NamedNodeMap) {
                return map((NamedNodeMap) value);
            }
            return value;
        }
        Node node = (Node) value;
        synchronized (VIEWS) {
            Object v = VIEWS.get(node);
            if (v == null) {
                Set<Class<?>> ifaces = new LinkedHashSet<>();
                // Every node here is a Proxy over these interfaces. In the XDK, XMLDocument,
                // XMLElement and XMLNode are classes, so code that constructs, subclasses or
                // reflects on them gets different results.
                ifaces.add(node instanceof Document ? XMLDocument.class : node instanceof Element ? XMLElement.class : XMLNode.class);
                domInterfaces(node.getClass(), ifaces);
                v = Proxy.newProxyInstance(DOMParser.class.getClassLoader(), ifaces.toArray(new Class<?>[0]), new View(node));
                VIEWS.put(node, v);
            }
            return v;
        }
    }

    private static void domInterfaces(Class<?> c, Set<Class<?>> out) {
        for (; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().startsWith("org.w3c.dom.") && i.getPackageName().equals("org.w3c.dom")) {
                    out.add(i);
                }
                domInterfaces(i, out);
            }
        }
    }

    static Object raw(Object o) {
        if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof View) {
            return ((View) Proxy.getInvocationHandler(o)).node;
        }
        return o;
    }

    private static NodeList list(NodeList l) {
        return new NodeList() {
            @Override
            public Node item(int index) {
                return (Node) view(l.item(index));
            }

            @Override
            public int getLength() {
                return l.getLength();
            }
        };
    }

    private static NamedNodeMap map(NamedNodeMap m) {
        return (NamedNodeMap) Proxy.newProxyInstance(DOMParser.class.getClassLoader(), new Class<?>[] { NamedNodeMap.class },
                (p, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? p == args[0]
                                : method.getName().equals("hashCode") ? m.hashCode() : m.toString();
                    }
                    return invoke(m, method, args);
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        Object[] a = args == null ? null : args.clone();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                a[i] = raw(a[i]);
            }
        }
        try {
            return view(method.invoke(target, a));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class View implements InvocationHandler {
        final Node node;

        View(Node node) {
            this.node = node;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "equals":
                if (method.getDeclaringClass() == Object.class) {
                    return args[0] != null && raw(args[0]) == node;
                }
                break;
            case "hashCode":
                if (method.getDeclaringClass() == Object.class) {
                    return node.hashCode();
                }
                break;
            case "toString":
                if (method.getDeclaringClass() == Object.class) {
                    return node.toString();
                }
                break;
            case "selectNodes":
                return list((NodeList) XPathFactory.newInstance().newXPath().evaluate((String) args[0], node, XPathConstants.NODESET));
            case "selectSingleNode":
                return view(XPathFactory.newInstance().newXPath().evaluate((String) args[0], node, XPathConstants.NODE));
            case "valueOf":
                return XPathFactory.newInstance().newXPath().evaluate((String) args[0], node);
            case "getText":
                if (args == null) {
                    return node.getTextContent();
                }
                break;
            default:
                break;
            }
            return DOMParser.invoke(node, method, args);
        }
    }
}
