/*
 * Reads the bundled Maps.xml asset with SAX into MapPackage objects keyed by element name. Each
 * child element of packages becomes one package, filled from its nested en, type,
 * latitude/longitude bounds and size elements. Elements at least two levels below world then set a
 * package's parentCode to the enclosing element's name. The handler keeps open tags on a stack, so
 * each decision rests on an element's parent as well as its own name. Call parse before
 * getPackageMap, which otherwise returns an empty map.
 */
package me.guide4.app.map;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import me.guide4.app.model.MapPackage;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MapDataParser {

    private Context ctx;

    private SAXParser saxParser;

    /**
     * Filled only by parse and returned live by getPackageMap; a failed parse leaves whatever
     * packages were read before the error.
     */
    private Map<String, MapPackage> packageMap = new HashMap<String, MapPackage>();

    public MapDataParser(Context ctx) {
        this.ctx = ctx;
        try {
            // If parser creation fails, the exception is only printed and saxParser stays null.
            saxParser = SAXParserFactory.newInstance().newSAXParser();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    public Map<String, MapPackage> getPackageMap() {
        return packageMap;
    }

    public void parse() {
        // try-with-resources closes the asset stream whether parsing succeeds or throws; every
        // exception is printed and swallowed, so callers cannot tell a partial parse from a full
        // one.
        try (InputStream responseStream = ctx.getAssets().open("Maps.xml")) {
            InputSource inputSource = new InputSource(responseStream);
            inputSource.setEncoding("UTF-8");
            MapsXMLParserHandler parsingHandler = new MapsXMLParserHandler();

            saxParser.parse(inputSource, parsingHandler);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    private class MapsXMLParserHandler extends DefaultHandler {

        /**
         * Names of the open elements, innermost on top; the root is opened on an empty stack.
         */
        private Stack<String> tagStack;
        private String content;
        /**
         * True from an element's start until the next end tag, so text that follows a child's
         * closing tag is not added to the parent's content.
         */
        private boolean isBetweenTags;

        private MapPackage currentPackage;

        private MapsXMLParserHandler() {
            tagStack = new Stack<String>();
            content = "";
            isBetweenTags = false;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            isBetweenTags = true;
            content = "";

            // contains is checked first so that peek never runs on the empty stack at the root
            // element; an element is a package when its direct parent is packages.
            if (tagStack.contains("packages") && tagStack.peek().equals("packages")) {
                currentPackage = new MapPackage();
                currentPackage.code = qName;
            }

            // get(size - 1) is the same as peek: this runs for elements whose parent lies
            // somewhere under world but is not world itself.
            if (tagStack.contains("world") && !tagStack.get(tagStack.size() - 1).equals("world")) {
                String parentCode = tagStack.peek();
                // Expects the package with this element name to be in packageMap already, so the
                // packages section must come before world in the file.
                packageMap.get(qName).parentCode = parentCode;
            }

            tagStack.push(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (tagStack.peek().equals("en")) {
                currentPackage.name = content;
            } else if (tagStack.peek().equals("type")) {
                currentPackage.type = content;
            } else if (tagStack.peek().equals("latMin") && currentPackage.latMin == 0) {
                currentPackage.latMin = Double.parseDouble(content);
            } else if (tagStack.peek().equals("latMax") && currentPackage.latMax == 0) {
                currentPackage.latMax = Double.parseDouble(content);
            } else if (tagStack.peek().equals("longMin") && currentPackage.longMin == 0) {
                currentPackage.longMin = Double.parseDouble(content);
            } else if (tagStack.peek().equals("longMax") && currentPackage.longMax == 0) {
                currentPackage.longMax = Double.parseDouble(content);
            } else if (tagStack.peek().equals("size") &&
                    tagStack.get(tagStack.size() - 2).equals(currentPackage.code)) {
                // get(size - 2) is the parent of the size element; only a size that sits directly
                // under the package element is taken.
                currentPackage.size = Integer.parseInt(content);
            }

            isBetweenTags = false;

            // After the pop, the top is the closed element's parent, which the check below relies
            // on.
            tagStack.pop();

            // If the parent is packages, the element just closed was a whole package: for
            // packages, ABC, en, after ABC closes the top is packages and ABC is stored.
            if (tagStack.contains("packages") && tagStack.peek().equals("packages")) {
                packageMap.put(currentPackage.code, currentPackage);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so the pieces are appended rather
            // than replaced.
            if (isBetweenTags) {
                content += new String(ch, start, length);
            }
        }
    }
}
