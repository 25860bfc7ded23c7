/*
 * Merges library manifests into an app manifest. The app file (first argument) is parsed with
 * namespace support, and the android:name values of its uses-permission elements seed a set. Each
 * library file, from the third argument on, adds its top-level uses-permission elements whose
 * names are not yet in the set, placed before the app's application element. It also appends every
 * element child of its own application element to the app's. Every copied element passes through
 * clean, and the merged DOM is written to the second argument.
 */
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A small manifest merger: copies the permissions and the application components of library manifests into the
 * app manifest, qualifies relative class names, replaces ${applicationId} and drops tools: attributes.
 * Usage: java ManifestMerger.java app-manifest out-manifest library-manifest...
 */
public class ManifestMerger {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without this, getAttributeNS and getNamespaceURI would not match the ANDROID and TOOLS
        // URIs, because a DOM built without namespace support gives its attributes no namespace.
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(new File(args[0]));
        Element appRoot = app.getDocumentElement();
        String appPackage = appRoot.getAttribute("package");
        Element application = (Element) appRoot.getElementsByTagName("application").item(0);
        Set<String> permissions = new HashSet<>();
        NodeList own = appRoot.getElementsByTagName("uses-permission");
        for (int i = 0; i < own.getLength(); i++) {
            permissions.add(((Element) own.item(i)).getAttributeNS(ANDROID, "name"));
        }
        // Libraries are handled in argument order, so the first library to list a new permission
        // supplies its element, and components are appended in that order.
        for (int a = 2; a < args.length; a++) {
            Element lib = factory.newDocumentBuilder().parse(new File(args[a])).getDocumentElement();
            String libPackage = lib.getAttribute("package");
            for (Node child = lib.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element)) continue;
                Element element = (Element) child;
                // add returns false for a name already seen. For example, with INTERNET in the app
                // and INTERNET and CAMERA in a library, only CAMERA is copied, and a later
                // library's CAMERA is skipped.
                if (element.getTagName().equals("uses-permission") && permissions.add(element.getAttributeNS(ANDROID, "name"))) {
                    appRoot.insertBefore(clean(app, element, libPackage, appPackage), application);
                } else if (element.getTagName().equals("application")) {
                    for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) application.appendChild(clean(app, (Element) c, libPackage, appPackage));
                    }
                }
            }
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(new File(args[1])));
    }

    private static Node clean(Document app, Element element, String libPackage, String appPackage) {
        // The deep import gives the app document its own copy to modify and insert, leaving the
        // library document unchanged.
        Element copy = (Element) app.importNode(element, true);
        // "*" lists the descendants but not copy itself, hence the separate call on copy. fix only
        // edits attributes, so this live list keeps its length while the loop runs.
        NodeList all = copy.getElementsByTagName("*");
        fix(copy, libPackage, appPackage);
        for (int i = 0; i < all.getLength(); i++) fix((Element) all.item(i), libPackage, appPackage);
        return copy;
    }

    private static void fix(Element element, String libPackage, String appPackage) {
        NamedNodeMap attributes = element.getAttributes();
        // Counts down because removing an attribute shifts the later entries of the live map;
        // starting from the end keeps the indexes still to visit valid.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr attr = (Attr) attributes.item(i);
            // xmlns:tools is a namespace declaration rather than an attribute in the tools
            // namespace, so it needs a name check of its own.
            if (TOOLS.equals(attr.getNamespaceURI()) || "xmlns:tools".equals(attr.getName())) {
                element.removeAttributeNode(attr);
                continue;
            }
            String value = attr.getValue().replace("${applicationId}", appPackage);
            // Only android:name values that start with a dot are qualified, and the check comes
            // after the substitution. With library package com.lib, ".Foo" becomes "com.lib.Foo".
            if (ANDROID.equals(attr.getNamespaceURI()) && attr.getLocalName().equals("name") && value.startsWith(".")) {
                value = libPackage + value;
            }
            attr.setValue(value);
        }
    }
}
