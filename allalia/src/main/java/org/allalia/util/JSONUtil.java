package org.allalia.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

public class JSONUtil 
{
    /**
     * Shared instance used only for writing; this driver writes JSON but cannot read it.
     */
    static XStream xs = new XStream(new JsonHierarchicalStreamDriver());
    /**
     * Convert an object to JSON string format.
     * @param obj	An object to be convert to JSON format.
     * @return   JSON string format of the object.
     * @throws Exception 
     */
    public static String objectToJSON(Object obj) throws Exception
    {
        return xs.toXML(obj);
    }
    /**
     * Convert an object to JSON string format, using the given alias for the object's type.
     * @param obj
     * @param aliasType
     * @return String
     * @throws Exception
     */
    public static String ObjToJSON(Object obj,String aliasType) throws Exception
    {
        // A new instance per call keeps the alias from leaking into other calls.
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        // Repeated objects are written in full rather than as references, so a cyclic graph cannot
        // be written.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.alias(aliasType, obj.getClass());
        return xstream.toXML(obj);
    }
    /**
     * Convert from JSON to an object, mapping the alias to the given class
     * @param msg
     * @return Object 
     * @throws Exception
     */
    public static Object JSONToObj(String msg,String aliasType,Class className) throws Exception
    {
        XStream xstream = new XStream(new JettisonMappedXmlDriver());
        // Only className, its subtypes and types in its package are accepted; XStream rejects any
        // other type.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypeHierarchy(className);
        Package pkg = className.getPackage();
        // Classes in the default package have no package, so only their hierarchy is allowed.
        if (pkg != null) {
            xstream.allowTypesByWildcard(new String[] { pkg.getName() + ".*" });
        }
        xstream.setMode(XStream.NO_REFERENCES);
        // The alias must match the root name used when writing, as ObjToJSON sets it.
        xstream.alias(aliasType,className);
        return xstream.fromXML(msg);
    }
}
