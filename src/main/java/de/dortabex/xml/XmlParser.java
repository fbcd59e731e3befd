/*
 * Turns an XML input stream into a tree of XmlObject nodes using a namespace-aware pull parser.
 * Each start tag creates a node holding its name and attributes and pushes it onto an object
 * stack, alongside a parallel stack of tag names. Each end tag pops both stacks, gives the node
 * the most recent text, and attaches it as a child of the node now on top of the object stack. A
 * map keyed by name is kept in step with the open elements; it decides whether a closed child is
 * attached and which node is returned when the outermost tag closes.
 */
package de.dortabex.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {

    /**
     * Builds an XmlObject tree and returns the outermost element. Open objects are tracked on a
     * stack, so nested elements sharing a name stay distinct.
     */
    public static XmlObject parseXml(InputStream iStream)throws Exception{
        if (iStream == null) throw new IOException("Inputstream is null");

        // Keys are tag names, so a later element with the same name replaces an earlier entry.
        HashMap<String, XmlObject> xmlObjects = new HashMap<String, XmlObject>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new InputStreamReader(iStream));
        // Created on the START_DOCUMENT event, which the pull parser reports first, so the stack
        // exists before any tag is pushed.
        Stack<String> xmlStack = null;
        Stack<XmlObject> objectStack = new Stack<XmlObject>();
        XmlObject rootXmlObject = null;
        // Holds the last TEXT event seen and is cleared only at end tags, so text before a nested
        // start tag can carry over to that element's end tag; in <a>hi<b/></a>, b receives "hi".
        String value = null;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT){
                xmlStack = new Stack<String>();
            } else if(eventType == XmlPullParser.START_TAG) {
                String tagName = xpp.getName();
                XmlObject xmlObject = new XmlObject();
                xmlObject.setName(tagName);
                xmlStack.push(tagName);
                objectStack.push(xmlObject);
                int  attributeCount = xpp.getAttributeCount();
                if (attributeCount > 0){
                    // Sized to the attribute count; with namespace awareness on, attribute names
                    // are the local names.
                    HashMap<String, String> params = new HashMap<String, String>(attributeCount);
                    for (int i = 0; i< attributeCount; i++){
                        params.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }
                    xmlObject.setParams(params);
                }
                xmlObjects.put(tagName, xmlObject);
                // Tracks the latest opened node; it is replaced when the outermost end tag is
                // handled and stays null if the document has no elements.
                rootXmlObject = xmlObject;
            } else if(eventType == XmlPullParser.END_TAG) {
                String tagName = xpp.getName();
                String poppedStr = xmlStack.pop();
                XmlObject closedObject = objectStack.pop();
                // An empty name stack means the outermost element has just closed. For
                // <a><b>x</b></a>, closing b sets its value to "x" and adds it to a's children;
                // closing a then returns a with a null value.
                if (xmlStack.size() == 0){
                    rootXmlObject = xmlObjects.get(tagName);
                    rootXmlObject.setValue(value);
                    xmlObjects.put(poppedStr, rootXmlObject);
                } else {
                    // Name of the enclosing element, used to refresh its map entry after the child
                    // is attached.
                    String parentName = xmlStack.get(xmlStack.size() - 1);
                    if (xmlObjects.containsKey(tagName)) {
                        XmlObject xmlObject = closedObject;
                        xmlObjects.remove(tagName);
                        xmlObject.setValue(value);

                        // The parent is taken from the object stack rather than the map, so the
                        // child joins the exact enclosing node.
                        XmlObject parentXmlObject = objectStack.peek();
                        List<XmlObject> childObjects = parentXmlObject.getChilds();
                        // A node's child list starts out null and is created when its first child
                        // is attached.
                        if (childObjects == null) {
                            childObjects = new ArrayList<XmlObject>();
                        }

                        childObjects.add(xmlObject);
                        parentXmlObject.setChilds(childObjects);
                        xmlObjects.put(parentName, parentXmlObject);
                    }
                }
                value = null;
            } else if(eventType == XmlPullParser.TEXT) {
                value = xpp.getText();
            }
            eventType = xpp.next();
        }
        return rootXmlObject;
    }
}
