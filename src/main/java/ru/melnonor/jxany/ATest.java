/*
 * Builds a small nested structure, a root XMap holding two filled XMaps, an XCollection of three
 * strings and a plain string, then marshals it with JAXB and prints the formatted XML. The JAXB
 * context is built from JXAnyAdapter.getXmlClasses, and the marshaller is given a JXAnyAdapter
 * instance.
 */
package ru.melnonor.jxany;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class ATest {

    public static void main(String[] args) throws Exception {
        XMap dataStructure = new XMap();
        XMap inner1 = new XMap();
        XMap inner2 = new XMap();
        XCollection inner3 = new XCollection();

        // The values are already XMap and XCollection objects rather than java.util types, so the
        // Map and Collection branches of put do not apply to them.
        dataStructure.put("a", inner1);
        dataStructure.put("b", inner2);
        dataStructure.put("c", inner3);
        dataStructure.put("pojo", "POJO");

        inner1.put("a1", "1");
        inner1.put("a2", "2");
        inner2.put("b1", "1");
        inner2.put("b2", "2");
        inner3.add("i1");
        inner3.add("i2");
        inner3.add("i3");

        JAXBContext context = JAXBContext.newInstance(JXAnyAdapter.getXmlClasses());
        Marshaller marshaller = context.createMarshaller();
        // With "jaxb.fragment" set to true, the marshaller writes no XML declaration at the top.
        marshaller.setProperty("jaxb.fragment", true);
        marshaller.setProperty("jaxb.formatted.output", true);
        marshaller.setAdapter(new JXAnyAdapter());
        StringWriter sw = new StringWriter();
        
        marshaller.marshal(dataStructure, sw);
        
        System.out.println(sw.toString());
    }

}
