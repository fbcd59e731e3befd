package de.dortabex.xml;

import java.util.HashMap;
import java.util.List;

/**
 * One XML element read by XmlParser: its name, text value, attributes and child elements.
 */
public class XmlObject {

    private String name;
    private String value;
    private HashMap<String, String> params;
    private List<XmlObject> childs;

    public XmlObject() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Null until setChilds is called.
     */
    public List<XmlObject> getChilds() {
        return childs;
    }

    public void setChilds(List<XmlObject> childs) {
        this.childs = childs;
    }
}
