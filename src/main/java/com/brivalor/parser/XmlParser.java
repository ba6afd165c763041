/*
 * Shared XML plumbing for parsers that read either a downloaded file or a string. The task's
 * doInBackgroundParse sets up a pull parser, moves it to the root element, hands it to the
 * subclass's doInBackgroundXmlParse and tags the returned bundle with the success result; any
 * failure goes to onException instead. The static helpers skip, readText and readUri serve
 * subclasses that walk elements, starting from an element's START_TAG.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Base class of the XML parsers. Namespaces are not processed, so element names keep their prefix
 * (e.g. "media:content").
 */
public abstract class XmlParser extends Parser {
    /**
     * Null namespace, so require() matches elements without namespace.
     */
    protected static final String sXmlNamespace = null;


    /**
     * Constructor
     */
    public XmlParser(Context context) {
        super(context);
    }


    /**
     * Consumes the current element with all its children and leaves the parser on its END_TAG.
     * Does nothing when the parser is not on a START_TAG.
     */
    protected static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return;
        }

        // The current element counts as depth 1. Example: for <a><b/></a>, <b> raises the depth to
        // 2, </b> lowers it to 1 and </a> to 0, which ends the loop on </a>.
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave the depth as it is.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    /**
     * Reads the text of the current element and leaves the parser on its END_TAG. An empty
     * element gives "".
     */
    protected static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        // Expects a text-only element: when the next event is not TEXT, the parser stays on that
        // event, which is the END_TAG only for an empty element.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves from the text to the next tag, which is the END_TAG for a text-only
            // element.
            parser.nextTag();
        }
        return result;
    }


    /**
     * Like readText, trimmed. An empty text gives null.
     */
    protected static Uri readUri(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readText(parser).trim();
        // Leading and trailing whitespace, common in indented XML, is dropped before parsing.
        return text.isEmpty() ? null : Uri.parse(text);
    }


    public static abstract class XmlParserTask extends ParserTask {
        /**
         * Constructor
         */
        public XmlParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundParse(Object... arg) {
            Bundle dataBundle;
            InputStream inputStream = null;

            try {
                // The end of the input inside an element is a parse error: there KXmlParser returns
                // END_DOCUMENT again and again, and the parsers' loops end only on an END_TAG.
                final XmlPullParser kXmlParser = Xml.newPullParser();
                // Every call made through the proxy goes to kXmlParser, and the end-of-document
                // check below runs after each one.
                XmlPullParser xmlPullParser = (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
                        new Class<?>[] {XmlPullParser.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object result;
                        try {
                            result = method.invoke(kXmlParser, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the parser's own exception, so callers catch
                            // XmlPullParserException or IOException instead of the reflection
                            // wrapper.
                            throw e.getCause();
                        }
                        // Queries kXmlParser directly, not the proxy, so the check does not
                        // trigger itself. A positive depth at END_DOCUMENT means an element is
                        // still open.
                        if (kXmlParser.getEventType() == XmlPullParser.END_DOCUMENT && kXmlParser.getDepth() > 0) {
                            throw new XmlPullParserException("Unexpected end of document", kXmlParser, null);
                        }
                        return result;
                    }
                });
                xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                if (mContentFile != null) {
                    // A null encoding lets the parser honour the XML declaration.
                    inputStream = new FileInputStream(mContentFile);
                    xmlPullParser.setInput(inputStream, null);
                } else {
                    xmlPullParser.setInput(new StringReader(mContentStr));
                }

                // Move to the root element
                xmlPullParser.nextTag();

                // A subclass may return null; it becomes an empty bundle so that the success
                // result can still be stored.
                dataBundle = doInBackgroundXmlParse(xmlPullParser);
                if (dataBundle == null) {
                    dataBundle = new Bundle();
                }
                dataBundle.putSerializable(KEY_ENUM_RESULT, Result.SUCCESS);
            } catch (IOException e) {
                dataBundle = onException(e);
            } catch (XmlPullParserException | RuntimeException e) {
                dataBundle = onException(e);
            } finally {
                // Only the file input needs closing here; the StringReader holds no resource.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Nothing more to do
                    }
                }
            }

            return dataBundle;
        }


        /**
         * Runs on the AsyncTask worker thread, with the parser on the root START_TAG.
         */
        protected abstract Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException;
    }
}
