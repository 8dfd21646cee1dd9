/*
 * Renders the email tables as HTML by cloning a table from a classpath template and filling its
 * cells with jsoup. Separately, it parses event log messages into key/value maps and extracts link
 * targets. createHTMLContent copies the first template table once for each non-empty data list,
 * fills the copy through fillHTMLTableFromData and setText, then removes the original.
 * parseHtmlEventLogMessage splits a body at each <br> after its leading <b> heading, and
 * processLine turns each line into an entry using the shared pattern array. All members are
 * static.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * helper class to create email content as HTML
 */
public class HTMLParserHelper {

    /**
     * The template must contain at least one table and one <br>, or get(0) throws.
     * resource.getFile needs the template to resolve to a file; a read failure is rethrown as
     * UncheckedIOException. Each null or empty list is skipped, and each other list is appended
     * under the template table's parent, in order, after two cloned <br> elements. The original
     * table is removed at the end, so if no list has rows the output holds no table.
     */
    public static String createHTMLContent(ArrayList<Pair<String, ArrayList<Pair<String, String>>>> listOfTableData) {
        Resource resource = new ClassPathResource("\\main-config\\html-templates\\test.html");
        Document parse = null;
        try {
            parse = Jsoup.parse(resource.getFile(), "UTF-8");
            Elements tables = parse.getElementsByTag("Table");
            Element templateTable = tables.get(0);
            Element tableParent = templateTable.parent();
            Elements br = parse.getElementsByTag("BR");

            for (Pair<String, ArrayList<Pair<String, String>>> stringArrayListPair : listOfTableData) {
                String tableTitle = stringArrayListPair.getFirst();
                ArrayList<Pair<String, String>> tableAttributesList = stringArrayListPair.getSecond();
                if (tableAttributesList == null || tableAttributesList.isEmpty()) {
                    continue;
                }
                // Copies are taken from the unfilled template, so every table starts from the
                // template's original rows.
                Element newTable = templateTable.clone();
                fillHTMLTableFromData(newTable, tableTitle, tableAttributesList);
                tableParent.appendChild(br.get(0).clone());
                tableParent.appendChild(br.get(0).clone());
                tableParent.appendChild(newTable);
            }
            templateTable.remove();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read HTML template", e);
        }
        assert parse != null;
        return parse.html();

    }

    /**
     * Rows 1 and 2 serve as alternating data-row patterns, so a table with fewer than three rows
     * makes get throw. Copies are appended before any cell is filled, so each copy starts blank.
     * The first TD under the rows' parent receives the title, and the cells after it alternate
     * key, value in document order. Example: five pairs need 5 - 2 = 3 new rows; with one pair,
     * row 2's cells find no pair and keep the template text.
     */
    private static void fillHTMLTableFromData(Element table, String tableTitle, ArrayList<Pair<String, String>> pairArrayList) {
        Elements trElements = table.getElementsByTag("TR");
        Element tr1 = trElements.get(1);
        Element tr2 = trElements.get(2);
        Element parent = tr1.parent();
        int size = pairArrayList.size();
        int newRowsToBeAdded = 0;
        if (size > 2) {
            newRowsToBeAdded = size - 2;
        }
        for (int i = 0; i < newRowsToBeAdded; i++) {
            // The condition holds for even i, so copies go row 1, row 2, row 1 and so on,
            // continuing the alternation after the two template rows.
            if ((i + 1) % 2 == 1) {
                parent.appendChild(tr1.clone());
            } else {
                parent.appendChild(tr2.clone());
            }
        }

        int index1 = 0;
        int index2 = 0;
        boolean firstTime = true;
        Elements td = parent.getElementsByTag("TD");
        for (Element tdElement : td) {
            Elements fonts = tdElement.getElementsByTag("font");
            if (firstTime) {
                firstTime = false;
                setText(fonts, tdElement, tableTitle);
            } else {
                Pair<String, String> pair = null;
                // A cell beyond the last pair is skipped through the caught exception and left as
                // it is.
                try {
                    pair = pairArrayList.get(index1);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                // index2 tracks which half of the pair is due: 0 writes the key, and 1 writes the
                // value and advances index1 to the next pair.
                if (index2 == 0) {
                    setText(fonts, tdElement, pair.getFirst());
                    ++index2;
                } else {
                    String second = pair.getSecond();
                    // A null value is shown as N/A.
                    if (second == null) {
                        second = "N/A";
                    }
                    setText(fonts, tdElement, second);
                    ++index1;
                    index2 = 0;
                }
            }
        }
    }

    /**
     * Text that starts with <html> is parsed, and its body element is appended as a node, which
     * keeps any template text already in the target. Any other text replaces the target's inner
     * HTML, so tags in it stay markup. The target is the first <strong> in the cell's first
     * <font>, else that <font>, else the cell itself.
     */
    private static void setText(Elements fonts, Element td, String text) {
        Element textElement = null;
        boolean isHtml = false;

        if (text.startsWith("<html>")) {
            try {
                Document parse = Jsoup.parse(text);
                isHtml = true;
                textElement = parse.body();
            } catch (Exception e) {
                isHtml = false;
            }
        }
        if (fonts.isEmpty()) {
            if (isHtml) {
                td.appendChild(textElement);
            } else {
                td.html(text);
            }
        } else {
            Elements strongElements = fonts.get(0).getElementsByTag("strong");
            if (strongElements.isEmpty()) {
                if (isHtml) {

                    fonts.get(0).appendChild(textElement);
                } else {
                    fonts.get(0).html(text);
                }
            } else {
                if (isHtml) {
                    strongElements.get(0).appendChild(textElement);
                } else {
                    strongElements.get(0).html(text);
                }
            }
        }
    }

    /**
     * Removes each token in turn with replaceAll, which reads it as a regular expression; none of
     * these tokens holds a metacharacter, so each matches literally. Matching is case-sensitive.
     * Example: "<b>Pool</b>: a&nbsp;" becomes "Pool: a".
     */
    private static String sanitizeEventLogLine(String value) {
        String[] removeValueTokenList = {"<html>", "<body>", "</html>", "</body>", "<br>", "</br>", "<b>", "</b>",
                                         "\n", "<br/>", "<br />", "<span>", "</span>", "<p>", "</p>", "&nbsp;"};

        String result = value;
        for(int i=0; i< removeValueTokenList.length; i++) {
            result = result.replaceAll(removeValueTokenList[i], "");
        }
        return result;
    }

    /**
     * Fallback that stores the whole sanitized content as the single Message entry.
     */
    private static void handleDefaultEventLogMessage(String content,
                                                     Map<String, String> results) {
        results.put("Message", sanitizeEventLogLine(content));
    }

    /**
     * Tried in order. The first handles numbered lines such as "1)Key: value" with a single digit,
     * and the second handles plain "Key: value". Both allow a key of 1 to 32 characters, and the
     * lazy quantifier splits at the first colon, so "Pool: a: b" gives key Pool and value "a: b"
     * after trimming.
     */
    private static Pattern[] patterns = {
            Pattern.compile("^\\d\\)(.{1,32}?):(.+)$"),
            Pattern.compile("^(.{1,32}?):(.+)$"),
    };

    /**
     * Blank lines are ignored. The first pattern that yields a non-blank key and value stores the
     * pair and returns, so a later line with the same key overwrites an earlier one. A line that
     * matches neither pattern becomes Message only if no Message exists yet and the line differs
     * from the trimmed event description, so the first such line wins.
     */
    private static void processLine(StringBuilder lineBuilder, Map<String, String> results,
                                    SystemEventLogIF event) {
        String line = lineBuilder.toString().trim();
        if (line.length() == 0)
            return;

        line = sanitizeEventLogLine(line);
        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(line);
            if (!m.matches())
                continue;
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            if (StringUtil.isWhite(key) || StringUtil.isWhite(value))
                continue;
            results.put(key, value);
            return;
        }
        if (!results.containsKey("Message") && !line.equals(event.getDescription().trim()))
            results.put("Message", line);
    }

    /**
     * Empty content gives an empty map. The body is expected to start with a <b> heading followed
     * by lines separated by <br>. Any other shape, or one that yields no entries, falls back to a
     * single Message holding the sanitized body HTML. Example: "<b>Info</b>Pool: a<br>Size: 5"
     * gives Pool=a and Size=5.
     */
    public static Map<String, String> parseHtmlEventLogMessage(SystemEventLogIF event) {
        Map<String, String> results = new HashMap<>();
        String content = event.getLogMessage();
        if (StringUtil.isEmpty(content))
            return results;

        Document doc = Jsoup.parse(content);
        Elements bodyElements = doc.getElementsByTag("body");
        if (bodyElements.isEmpty()) {
            handleDefaultEventLogMessage(content, results);
            return results;
        }

        Element body = bodyElements.first();
        List<Node> children = new ArrayList<>(body.childNodes());
        if (children.isEmpty()) {
            handleDefaultEventLogMessage(body.html(), results);
            return results;
        }

        Node firstNode = children.remove(0);
        if (!(firstNode instanceof Element) || !firstNode.nodeName().equals("b")) {
            // Expected first node to be <b>...</b> but got something else!
            handleDefaultEventLogMessage(body.html(), results);
            return results;
        }

        // Process first node
        String category = ((Element) firstNode).ownText().trim();

        // Process all next nodes, splitting at each <br>
        StringBuilder currentLine = new StringBuilder();
        for (Node currentNode : children) {
            if (currentNode.nodeName().equals("br")) {
                processLine(currentLine, results, event);
                currentLine = new StringBuilder();
            } else {
                // Each node contributes its outer HTML plus a space, so inline markup stays in the
                // line until sanitizeEventLogLine strips the tokens it knows.
                currentLine.append(currentNode.toString()).append(" ");
            }
        }
        // Text after the last <br> is processed here, because the loop handles a line only when it
        // meets a <br>.
        processLine(currentLine, results, event);

        if (results.isEmpty())
            handleDefaultEventLogMessage(body.html(), results);

        return results;
    }

    /**
     * Collects the href of each anchor as written in the markup. The Set drops duplicates and
     * keeps no order; links from createKBLinkUrls differ by instance, so each one is kept.
     */
    public static Set<String> getKBLinks(String htmlElement) {
        Set<String> result = new HashSet<>();

        Document doc = Jsoup.parse(htmlElement);
        if (null == doc) {
            return result;
        }

        Elements links = doc.select("a[href]");
        for (Element link : links) {
            String href = link.attr("href");
            result.add(href);

         }
        return result;
    }

    /**
     * Builds one table titled outer with four identical rows whose value starts with <html>, so
     * setText appends the parsed body, then prints the resulting HTML.
     */
    public static void main(String[] args){


        String title = "Details";
        String value = "<html><body><p><b>Event Information</b>" + "<br/><hr/>PoolName: pool-a<br/></p><p><b>Fault Disk Information</b>" + "<br/><hr/>Fault Disk Information: Unavailable<br/></p><p><b>Extended Information</b>" + "<br/><hr/>ParentType: --<br/>VdevType: disk<br/>VdevPath: /dev/dsk/c2t5000C50041AC6A43d0s0<br/>VdevDevId: id1,sd@n5000c50041ac6a43/a<br/>RecordBy: ZebiDiskMonitor<br/></p></body></html>";

        ArrayList<Pair<String, ArrayList<Pair<String, String>>>> data = new ArrayList<Pair<String, ArrayList<Pair<String, String>>>>();

        ArrayList<Pair<String, String>> innerA = new ArrayList<Pair<String, String>>();

        innerA.add(new Pair<String, String>(title, value));
        innerA.add(new Pair<String, String>(title, value));
        innerA.add(new Pair<String, String>(title, value));
        innerA.add(new Pair<String, String>(title, value));
        data.add(new Pair<String, ArrayList<Pair<String, String>>>("outer", innerA));

        String htmlContent = createHTMLContent(data);

        System.out.println(htmlContent);
        }
}
