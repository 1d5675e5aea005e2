/*
 * Builds a VastAd from an XML Document whose root element is VAST or DAAST, reading each field
 * with XPath queries over the whole document. parse stores the detected format in a field that
 * getWrapperUrl and getErrorUrl read, so those must run after it. An ad needs at least one valid
 * impression URL and then either a wrapper tag URI or a linear creative with media files. Lacking
 * both, only an error URL is kept, and lacking that too, the result is null. Most helpers catch
 * their own exceptions, log them and return null for what they build.
 */
package com.galrara.ad;

import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastParser {
    public final static String TAG = VastParser.class.getName();
    /**
     * Set by each parse call and read to pick element names. It is shared mutable state, so
     * concurrent parse calls on one instance would overwrite each other's format.
     */
    private AdFormat format;

    /**
     * Represents the supported ad document formats
     */
    private enum AdFormat {
        VAST_FORMAT,
        DAAST_FORMAT,
        UNKNOWN_FORMAT
    }

    public VastAd parse(Document doc) {
        VastAd vastAd = null;
        format = detectFormat(doc);

        // An unknown root yields null without running any query.
        if (format == AdFormat.VAST_FORMAT || format == AdFormat.DAAST_FORMAT) {
            // Create an XPath object
            XPath xpath = XPathFactory.newInstance().newXPath();
            List<URL> impressions = getImpressionUrls(xpath, doc);
            // A null or empty impression list also yields null.
            if (impressions != null && impressions.size() != 0) {
                URL wrapperUrl = getWrapperUrl(xpath, doc);
                AdCampaign adCampaign = getLinear(xpath, doc);
                // With neither a wrapper URI nor a linear creative, the ad keeps only its
                // top-level error URL, or is null when there is none. Companions and the ad id are
                // then not read.
                if (adCampaign == null && wrapperUrl == null) {
                    URL errorUrl = getErrorUrl(xpath, doc);
                    if (errorUrl != null) {
                        vastAd = new VastAd(errorUrl);
                    }
                } else {
                    // A wrapper ad also carries the linear creative, which may be null here.
                    if (wrapperUrl != null) {
                        vastAd = new VastAd(impressions, wrapperUrl, adCampaign);
                    } else {
                        vastAd = new VastAd(impressions, adCampaign);
                    }

                    List<AdCreative> companions = getCompanions(xpath, doc);
                    if (companions != null && companions.size() > 0) {
                        vastAd.setCompanions(companions);
                    }

                    // Set even when null, which happens for a document with no Ad id attribute.
                    vastAd.setAdId(getAdId(xpath, doc));
                }
            }
        }

        return vastAd;
    }

    private String getAdId(XPath xpath, Document document) {
        try {
            // Takes the id of the first Ad element in document order.
            Node adIdNode = (Node)xpath.compile("//Ad/@id").evaluate(document, XPathConstants.NODE);
            return adIdNode != null ? adIdNode.getNodeValue() : null;
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return null;
    }

    private URL getWrapperUrl(XPath xpath, Document document) {
        URL url = null;
        String expr;
        try {
            // The tag element name follows the root: VASTAdTagURI or DAASTAdTagURI. parse only
            // calls this for those two formats.
            if (format == AdFormat.VAST_FORMAT)
                expr = "//Ad/Wrapper/VASTAdTagURI";
            else if (format == AdFormat.DAAST_FORMAT)
                expr = "//Ad/Wrapper/DAASTAdTagURI";
            else
                return null;

            Node urlNode = (Node)xpath.compile(expr).evaluate(document, XPathConstants.NODE);
            url = urlNode == null ? null : toUrl(urlNode);
        } catch(XPathExpressionException e) {
            Log.e(TAG, e.getMessage());
        }
        return url;
    }

    private URL getErrorUrl(XPath xpath, Document document) {
        String expr;
        // Matches an Error element that is a direct child of a VAST or DAAST element, not the one
        // inside InLine that getLinear reads.
        if (format == AdFormat.VAST_FORMAT)
            expr = "//VAST/Error";
        else if (format == AdFormat.DAAST_FORMAT)
            expr = "//DAAST/Error";
        else
            return null;

        URL url = null;
        try {
            Node urlNode = (Node)xpath.compile(expr).evaluate(document, XPathConstants.NODE);
            if (urlNode != null) url = toUrl(urlNode);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return url;
    }

    List<URL> getImpressionUrls(XPath xpath, Document doc) {
        List<URL> impressions = new ArrayList<>();

        try {
            // Each matched text node is parsed on its own. Text that toUrl cannot parse is
            // dropped, so the list can be empty even when Impression elements exist, and parse
            // then rejects the ad.
            NodeList nodes = (NodeList)xpath.compile("//Impression/text()").evaluate(doc, XPathConstants.NODESET);
            // No match returns null, not an empty list.
            if (nodes == null || nodes.getLength() == 0) {
                return null;
            } else {
                for (int i = 0; i < nodes.getLength(); i++) {
                    URL url = toUrl(nodes.item(i));
                    if (url != null) impressions.add(url);
                }
            }

        } catch(XPathExpressionException ex) {
            Log.e(TAG, ex.getMessage());
            impressions = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            impressions = null;
        }

        return impressions;
    }


    /**
     * Media files and tracking come from every Linear in the document, while duration, video
     * clicks and the InLine error URL come from the first match. Returns null when there are no
     * media files, when tracking parsing fails, or when any step throws, such as a duration that
     * cannot be parsed.
     */
    AdCampaign getLinear(XPath xPath, Document doc) {
        AdCampaign adCampaign = new AdCampaign();
        try {
            // first get the mediafiles
            NodeList mediaFileNodes = (NodeList) xPath.compile("//Linear/MediaFiles/MediaFile").evaluate(doc, XPathConstants.NODESET);
            if (mediaFileNodes == null || mediaFileNodes.getLength() == 0) {
                return null;
            } else {
                List<AdItem> items = new ArrayList<>(mediaFileNodes.getLength());

                for (int i = 0, l = mediaFileNodes.getLength(); i < l; i++) {
                    // A media file that fails to parse leaves null at its index, so item positions
                    // stay in MediaFile order.
                    AdItem item = parseMediaFile(i, mediaFileNodes);
                    items.add(i, item);
                }

                adCampaign.setItems(items);
            }

            //second get the tracking events
            int trackingEvents = (int) ((double) xPath.compile("count(//Linear/TrackingEvents/Tracking)")
                    .evaluate(doc, XPathConstants.NUMBER));
            // count() evaluates to a double, hence the cast above. With no Tracking elements the
            // URL map is simply not set.
            if (trackingEvents > 0) {
                Map<VastAd.TrackingEvent, URL> urlMap = getTrackingEvents(xPath, doc, trackingEvents);
                // A failure in any Tracking element discards the whole campaign, not just its
                // events.
                if (urlMap == null) return null;
                else adCampaign.setUrlMap(urlMap);
            }

            // third get the duration
            String duration = (String) xPath.compile("//Linear/Duration/text()").evaluate(doc, XPathConstants.STRING);
            if (duration != null && duration.length() > 0) {
                // Duration is the parsed time minus midnight on the same day, in seconds. For
                // example, 00:01:30 parses to 90000 ms after 00:00:00, giving 90. Both parse in
                // the same time zone, so its offset cancels.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date d1 = sdf.parse("00:00:00");
                Date d2 = sdf.parse(duration);
                long diff = (d2.getTime() - d1.getTime()) / 1000;
                adCampaign.setDuration((int) diff);
            }

            // finally harvest the VideoClicks

            Node clicks = (Node) xPath.compile("//Linear/VideoClicks").evaluate(doc, XPathConstants.NODE);
            if (clicks != null) {
                // Only direct children are checked, and whitespace text nodes and unknown elements
                // match no case. A repeated element keeps the last URL.
                for (int i = 0; i < clicks.getChildNodes().getLength(); i++) {
                    Node node = clicks.getChildNodes().item(i);
                    switch (node.getNodeName()) {
                        case "ClickThrough":
                            adCampaign.setClickThroughUrl(toUrl(node));
                            break;
                        case "ClickTracking":
                            adCampaign.setClickTrackingUrl(toUrl(node));
                            break;
                        case "CustomClick":
                            adCampaign.setCustomClickUrl(toUrl(node));
                            break;
                    }
                }
            }

            // AdPlayer.onPlaybackError sends the InLine error URL when playback fails.
            Node error = (Node) xPath.compile("//InLine/Error").evaluate(doc, XPathConstants.NODE);
            if (error != null) {
                adCampaign.setErrorUrl(toUrl(error));
            }

        } catch(XPathExpressionException ex) {
            // Every failure path sets the campaign to null rather than returning what was parsed
            // so far.
            Log.e(TAG, ex.getMessage());
            adCampaign = null;
        } catch(ParseException ex) {
            Log.e(TAG, ex.getMessage());
            adCampaign = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            adCampaign = null;
        }

        return adCampaign;
    }

    /**
     * Parses an XML node into an AdItem
     *
     * @param i The index of the current node
     * @param mediaFileNodes The list of nodes
     *
     * @return An ad item if the node could be parsed, null otherwise
     */
    AdItem parseMediaFile(int i, NodeList mediaFileNodes) {
        AdItem item = new AdItem();
        try {
            // The first child is the MediaFile's text node. A MediaFile with no children makes
            // toUri throw, and a missing width, height or type attribute or a non-integer size
            // also throws, so all three attributes are required.
            item.setUri(toUri(mediaFileNodes.item(i).getFirstChild()));
            item.setWidth(Integer.parseInt(mediaFileNodes.item(i).getAttributes().getNamedItem("width")
                    .getNodeValue()));
            item.setHeight(Integer.parseInt(mediaFileNodes.item(i).getAttributes().getNamedItem("height")
                    .getNodeValue()));
            item.setType(mediaFileNodes.item(i).getAttributes().getNamedItem("type").getNodeValue());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            item = null;
        }

        return item;
    }

    /**
     * Maps the event attribute, matched case-sensitively, to its enum. Any other name yields null,
     * which callers store as a null map key.
     */
    VastAd.TrackingEvent toTrackingEvent(String eventName) {
        VastAd.TrackingEvent trackingEvent;
        switch (eventName) {
            case "creativeView":
                trackingEvent = VastAd.TrackingEvent.CREATIVE_VIEW;
                break;
            case "start":
                trackingEvent = VastAd.TrackingEvent.START;
                break;
            case "firstQuartile":
                trackingEvent = VastAd.TrackingEvent.FIRST_QUARTILE;
                break;
            case "midpoint":
                trackingEvent = VastAd.TrackingEvent.MIDPOINT;
                break;
            case "thirdQuartile":
                trackingEvent = VastAd.TrackingEvent.THIRD_QUARTILE;
                break;
            case "complete":
                trackingEvent = VastAd.TrackingEvent.COMPLETE;
                break;
            case "mute":
                trackingEvent = VastAd.TrackingEvent.MUTE;
                break;
            case "unmute":
                trackingEvent = VastAd.TrackingEvent.UNMUTE;
                break;
            case "pause":
                trackingEvent = VastAd.TrackingEvent.PAUSE;
                break;
            case "rewind":
                trackingEvent = VastAd.TrackingEvent.REWIND;
                break;
            case "resume":
                trackingEvent = VastAd.TrackingEvent.RESUME;
                break;
            default:
                trackingEvent = null;
        }

        return trackingEvent;
    }

    /**
     * Looks up each Tracking element by its 1-based position among all Linear creatives' Tracking
     * elements. A repeated event name keeps
     * only the last URL. A missing event attribute throws, making the whole map null.
     */
    Map<VastAd.TrackingEvent, URL> getTrackingEvents(XPath xPath, Document doc, int tracking) {
        Map<VastAd.TrackingEvent, URL> urlMap = new HashMap<>(tracking);
        try {
            for (int i = 0; i < tracking; i++) {
                // The parentheses make the index count across all matches in the document:
                // (//Linear/TrackingEvents/Tracking)[2] is the second Tracking overall, whereas
                // without them [2] would pick the second within each TrackingEvents.
                Node trackingNode = (Node) xPath.compile("(//Linear/TrackingEvents/Tracking)[" + Integer.toString(i + 1) + "]")
                        .evaluate(doc, XPathConstants.NODE);
                if (trackingNode != null) {
                    // Unknown event names go under a null key, and a URL that toUrl cannot parse
                    // is stored as null. An empty Tracking element throws, which makes the map
                    // null.
                    urlMap.put(toTrackingEvent(
                            trackingNode.getAttributes().getNamedItem("event").getNodeValue()),
                            toUrl(trackingNode.getFirstChild())
                    );
                }
            }
        } catch(XPathExpressionException ex) {
            Log.e(TAG, ex.getMessage());
            urlMap = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            urlMap = null;
        }
        return urlMap;
    }

    /**
     * Creates one AdCreative per Companion under a Creative's CompanionAds. A companion that fails
     * to parse stays as null at its index.
     */
    List<AdCreative> getCompanions(XPath xpath, Document document) {
        List<AdCreative> companions = null;
        try {
            NodeList nl = (NodeList)xpath.compile("//Creative/CompanionAds/Companion").evaluate(document, XPathConstants.NODESET);
            if (nl == null || nl.getLength() == 0) {
                return null;
            } else {
                companions = new ArrayList<>(nl.getLength());

                for (int i = 0, l = nl.getLength(); i < l; i++) {
                    // The same index i picks the i-th match of the queries in getCompanion and
                    // getCompanionResources, which count Companion elements under different paths.
                    // The entries line up when every Companion sits under Creative/CompanionAds.
                    AdCreative creative = getCompanion(i, xpath, document);
                    companions.add(i, creative);
                }
            }

        } catch(XPathExpressionException ex) {
            Log.e(TAG, ex.getMessage());
            companions = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            companions = null;
        }

        return companions;
    }

    /**
     * Width and height stay unset when their attribute is absent, while a non-integer value makes
     * the companion null. AdPlayer opens the CompanionClickThrough URL in a browser and pings the
     * CompanionClickTracking URL.
     */
    AdCreative getCompanion(int i, XPath xpath, Document document) {
        AdCreative companion = new AdCreative();

        try {
            // Resources are read before the node lookup, so a null node discards them along with
            // the companion.
            List<AdResource> resources = getCompanionResources(i, xpath, document);
            if(resources != null) companion.setResources(resources);

            Node node = (Node)xpath.compile("(//Companion)[" + Integer.toString(i + 1) + "]")
                    .evaluate(document, XPathConstants.NODE);
            if (node == null) {
                companion = null;
            } else {
                // -1 marks an unset size, so an attribute whose value is exactly -1 is also left
                // unset.
                int width = -1;
                int height = -1;
                if (node.getAttributes().getNamedItem("width") != null) {
                    width = Integer.parseInt(node.getAttributes().getNamedItem("width").getNodeValue());
                }
                if (node.getAttributes().getNamedItem("height") != null) {
                    height = Integer.parseInt(node.getAttributes().getNamedItem("height").getNodeValue());
                }
                if(width != -1) companion.setWidth(width);
                if(height != -1) companion.setHeight(height);

                Map<VastAd.TrackingEvent, List<URL>> urlMap = null;

                if(node.getChildNodes() != null) {
                    NodeList children = node.getChildNodes();
                    // Only direct children are checked. A repeated element overwrites the earlier
                    // URL, and a second TrackingEvents replaces the first map.
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        switch (child.getNodeName()) {
                            case "CompanionClickThrough":
                                companion.setClickThroughUrl(toUrl(children.item(j)));
                                break;
                            case "CompanionClickTracking":
                                companion.setClickTrackingUrl(toUrl(children.item(j)));
                                break;
                            case "TrackingEvents":
                                urlMap = parseTrackingNode(children.item(j));
                                break;
                        }
                    }
                }

                if(urlMap != null) companion.setUrlsByType(urlMap);


            }
        } catch(XPathExpressionException ex) {
            Log.e(TAG, ex.getMessage());
            companion = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            companion = null;
        }

        return companion;
    }

    /**
     * Groups the Tracking children of a TrackingEvents node by event, keeping each URL in document
     * order, so duplicate events add to the same list. Unknown names share the null key, and
     * unparsable URLs add null entries, which fireCompanionTracking skips. With no catch here, a
     * missing event attribute or an empty Tracking throws into getCompanion, which then nulls the
     * companion.
     */
    Map<VastAd.TrackingEvent, List<URL>> parseTrackingNode(Node node) {
        Map<VastAd.TrackingEvent, List<URL>> map = new HashMap<>();

        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);
            if (child.getNodeName().equals("Tracking")) {
                VastAd.TrackingEvent e = toTrackingEvent(
                        child.getAttributes().getNamedItem("event").getNodeValue());
                URL url = toUrl(child.getFirstChild());
                List<URL> urls = map.get(e);
                if (urls != null) {
                    urls.add(url);
                    map.put(e, urls);
                } else {
                    urls = new ArrayList<>();
                    urls.add(url);
                    map.put(e, urls);
                }
            }
        }

        return map;
    }

    /**
     * Keeps only Static, HTML and IFrame resources, in document order. HTMLResource reads its
     * whole text, CDATA included, while the others read the first child. A child that is absent
     * throws, and the whole list becomes null.
     */
    List<AdResource> getCompanionResources(int i, XPath xpath, Document document) {
        List<AdResource> resources = new ArrayList<>();

        try {
            Node node = (Node)xpath.compile("(//CompanionAds/Companion)[" + Integer.toString(i + 1) + "]")
                    .evaluate(document, XPathConstants.NODE);

            if (node == null) {
                resources = null;
            } else {
                NodeList nl = node.getChildNodes();
                // Only direct children are read. Whitespace text, click elements and tracking
                // elements fail the name check and are skipped.
                for (int j = 0; j < nl.getLength(); j++) {
                    if (nl.item(j).getNodeName().equals("StaticResource") ||
                            nl.item(j).getNodeName().equals("HTMLResource") ||
                            nl.item(j).getNodeName().equals("IFrameResource")) {
                        AdResource resource = new AdResource();

                        switch (nl.item(j).getNodeName()) {
                            case "StaticResource":
                                resource.setType(AdResource.ResourceType.STATIC_RESOURCE);
                                resource.setUrl(nl.item(j).getFirstChild().getNodeValue());
                                break;
                            case "HTMLResource":
                                resource.setType(AdResource.ResourceType.HTML_RESOURCE);
                                // Trimming removes whitespace around the element's text; the other
                                // two resource types keep their text untrimmed.
                                resource.setUrl(nl.item(j).getTextContent().trim());
                                break;
                            case "IFrameResource":
                                resource.setType(AdResource.ResourceType.IFRAME_RESOURCE);
                                resource.setUrl(nl.item(j).getFirstChild().getNodeValue());
                                break;
                        }

                        resources.add(resource);
                    }
                }
            }
        } catch(XPathExpressionException ex) {
            Log.e(TAG, ex.getMessage());
            resources = null;
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            resources = null;
        }

        return resources;
    }



    /**
     * Reads the node's full text content, descendants included. Returns null instead of throwing
     * when the text is not a valid URL, while a null node throws.
     */
    private URL toUrl(Node node) {
        String url = node.getTextContent();
        URL link = null;
        try {
            link = new URL(url);
        } catch(MalformedURLException ex) {
            ex.printStackTrace();
        }

        return link;
    }

    private Uri toUri(Node node) {
        // A null node throws here, and parseMediaFile catches that; the text is not checked to be
        // a valid URI.
        return Uri.parse(node.getTextContent());
    }

    private AdFormat detectFormat(Document doc) {
        // Compares the root element's name exactly, so a different case or a namespace prefix
        // makes the format unknown.
        String rootName = doc.getDocumentElement().getNodeName();
        return rootName.equals("VAST") ? AdFormat.VAST_FORMAT
                : rootName.equals("DAAST") ? AdFormat.DAAST_FORMAT : AdFormat.UNKNOWN_FORMAT;
    }
}
