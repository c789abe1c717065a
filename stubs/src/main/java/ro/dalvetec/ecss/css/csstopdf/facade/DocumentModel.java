/* Stand-in for the outside CSS engine: the offset-addressed document model, parsed with SAX and written back as XML. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * The document: a tree of nodes, where an element takes one offset for its start and one for its
 * end, a text one offset per character and a comment or processing instruction one offset. Every
 * container keeps the sizes of its children summed up; a change clears the sums on its path to the
 * top, and they are made again when an offset is next asked for.
 */
public class DocumentModel implements AuthorDocument, AuthorDocumentController {
  /**
   * The CSS namespace, given to the elements created with the "css" prefix.
   */
  static final String CSS_NS = "http://www.w3.org/1998/CSS";

  /**
   * The nodes at document level (comments, processing instructions, the root element).
   */
  private final Container top = new Container();
  /**
   * The root element.
   */
  private Element root;
  /**
   * Never records an edit.
   */
  private final UndoManager undoManager = new UndoManager();

  /**
   * Parses a document, namespace aware, without loading external DTDs.
   * 
   * @param source The document.
   * @throws IOException When it cannot be read.
   * @throws SAXException When it is not well formed.
   * @throws ParserConfigurationException When no parser can be made.
   */
  public DocumentModel(StreamSource source) throws IOException, SAXException, ParserConfigurationException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    Builder builder = new Builder();
    reader.setContentHandler(builder);
    reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
    InputSource is = new InputSource(source.getSystemId());
    is.setCharacterStream(source.getReader());
    is.setByteStream(source.getInputStream());
    reader.parse(is);
    top.computeSize();
  }

  @Override
  public AuthorElement getRootElement() {
    return root;
  }

  @Override
  public AuthorElement createElement(String qName) {
    int colon = qName.indexOf(':');
    return new Element(qName, colon > 0 && "css".equals(qName.substring(0, colon)) ? CSS_NS : "");
  }

  @Override
  public void insertElement(int offset, AuthorElement element) {
    insertNode(offset, (Node) element);
  }

  @Override
  public void insertText(int offset, String text) {
    if (!text.isEmpty()) {
      insertNode(offset, new Text(text));
    }
  }

  @Override
  public void setAttribute(String name, AttrValue value, AuthorElement element) {
    element.setAttribute(name, value);
  }

  @Override
  public UndoManager getUndoManager() {
    return undoManager;
  }

  /**
   * Inserts a node so that it starts at the offset, splitting a text when the offset is inside it.
   */
  private void insertNode(int offset, Node node) {
    Container container = top;
    int index;
    while (true) {
      int contentStart = container.contentStart();
      List<Node> children = container.children;
      // The last child that starts at or before the offset.
      int low = 0;
      int high = children.size() - 1;
      index = -1;
      while (low <= high) {
        int middle = (low + high) >>> 1;
        if (contentStart + container.sum(middle) <= offset) {
          index = middle;
          low = middle + 1;
        } else {
          high = middle - 1;
        }
      }
      if (index == -1) {
        index = 0;
        break;
      }
      Node child = children.get(index);
      int start = contentStart + container.sum(index);
      if (offset == start) {
        break;
      } else if (offset > start + child.size() - 1) {
        index++;
        break;
      } else if (child instanceof Element) {
        container = (Element) child;
      } else {
        Text text = (Text) child;
        int split = offset - start;
        Text rest = new Text(text.text.substring(split));
        text.text = text.text.substring(0, split);
        rest.parent = container;
        children.add(++index, rest);
        break;
      }
    }
    node.parent = container;
    container.children.add(index, node);
    container.sums = null;
    container.size += node.size();
    Node child = container;
    for (Container c = container.parent; c != null; child = c, c = c.parent) {
      c.size += node.size();
      c.grew(child.index, node.size());
    }
  }

  /**
   * @param element An element of a document.
   * @param direction -1 for the previous sibling, 1 for the next.
   * @return The nearest sibling element not in the CSS namespace, <code>null</code> if none.
   */
  static AuthorElement siblingElement(AuthorElement element, int direction) {
    Container parent = ((Node) element).parent;
    if (!(parent instanceof Element)) {
      return null;
    }
    parent.sums();
    for (int i = ((Node) element).index + direction; i >= 0 && i < parent.children.size(); i += direction) {
      Node node = parent.children.get(i);
      if (node instanceof Element && !CSS_NS.equals(((Element) node).namespace)) {
        return (Element) node;
      }
    }
    return null;
  }

  /**
   * @return The document written as XML: every namespace in use declared, comments and processing
   *  instructions kept, no DOCTYPE.
   */
  public Reader getDocumentReader() {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
    Map<String, String> scope = new HashMap<>();
    scope.put("", "");
    scope.put("xml", "http://www.w3.org/XML/1998/namespace");
    for (Node node : top.children) {
      node.write(sb, scope);
    }
    return new StringReader(sb.toString());
  }

  /**
   * A node.
   */
  abstract class Node implements AuthorNode {
    /**
     * The parent, {@link DocumentModel#top} at document level.
     */
    Container parent;
    /**
     * The place among the children of the parent, valid while the parent has its sums.
     */
    int index;

    @Override
    public AuthorNode getParent() {
      return parent instanceof Element ? (Element) parent : null;
    }

    @Override
    public String getNamespace() {
      return null;
    }

    @Override
    public int getStartOffset() {
      parent.sums();
      return parent.contentStart() + parent.sum(index);
    }

    @Override
    public int getEndOffset() {
      return getStartOffset() + size() - 1;
    }

    /**
     * @return The number of offsets the node takes.
     */
    abstract int size();

    /**
     * Writes the node as XML.
     * 
     * @param scope The namespace declarations in scope, by prefix.
     */
    abstract void write(StringBuilder sb, Map<String, String> scope);
  }

  /**
   * A text.
   */
  class Text extends Node {
    /**
     * The characters.
     */
    String text;

    Text(String text) {
      this.text = text;
    }

    @Override
    public int getType() {
      return NODE_TYPE_TEXT;
    }

    @Override
    public String getTextContent() {
      return text;
    }

    @Override
    int size() {
      return text.length();
    }

    @Override
    void write(StringBuilder sb, Map<String, String> scope) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
          case '&': sb.append("&amp;"); break;
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '\r': sb.append("&#13;"); break;
          default: sb.append(c);
        }
      }
    }

    @Override
    public String toString() {
      return "#text " + text;
    }
  }

  /**
   * A comment or a processing instruction.
   */
  class Comment extends Node {
    /**
     * The target of a processing instruction, <code>null</code> for a comment.
     */
    final String target;
    /**
     * The text of the comment, the data of the processing instruction.
     */
    final String text;

    Comment(String target, String text) {
      this.target = target;
      this.text = text;
    }

    @Override
    public int getType() {
      return target == null ? NODE_TYPE_COMMENT : NODE_TYPE_PI;
    }

    @Override
    public String getTextContent() {
      return text;
    }

    @Override
    int size() {
      return 1;
    }

    @Override
    void write(StringBuilder sb, Map<String, String> scope) {
      if (target == null) {
        sb.append("<!--").append(text).append("-->");
      } else {
        sb.append("<?").append(target);
        if (!text.isEmpty()) {
          sb.append(' ').append(text);
        }
        sb.append("?>");
      }
    }

    @Override
    public String toString() {
      return target == null ? "#comment " + text : "#pi " + target;
    }
  }

  /**
   * A node with children.
   */
  class Container extends Node {
    /**
     * The children.
     */
    final List<Node> children = new ArrayList<>();
    /**
     * The number of offsets the container takes.
     */
    int size;
    /**
     * sums[i] = the sizes of the children before child i (less pendingDelta after child
     * pendingIndex); <code>null</code> after a child was added.
     */
    int[] sums;
    /**
     * The child that grew since the sums were made.
     */
    int pendingIndex;
    /**
     * How much it grew.
     */
    int pendingDelta;

    /**
     * Makes the sums of the children sizes and gives the children their index, if they were
     * cleared.
     */
    void sums() {
      if (sums == null) {
        sums = new int[children.size() + 1];
        pendingDelta = 0;
        for (int i = 0; i < children.size(); i++) {
          children.get(i).index = i;
          sums[i + 1] = sums[i] + children.get(i).size();
        }
      }
    }

    /**
     * @return The sizes of the children before child i.
     */
    int sum(int i) {
      sums();
      return i > pendingIndex ? sums[i] + pendingDelta : sums[i];
    }

    /**
     * Notes that a child grew; consecutive changes inside one child cost nothing more.
     */
    void grew(int childIndex, int delta) {
      if (sums != null) {
        if (pendingDelta != 0 && pendingIndex != childIndex) {
          for (int i = pendingIndex + 1; i < sums.length; i++) {
            sums[i] += pendingDelta;
          }
          pendingDelta = 0;
        }
        pendingIndex = childIndex;
        pendingDelta += delta;
      }
    }

    /**
     * @return The offset of the first child.
     */
    int contentStart() {
      return parent == null ? 0 : getStartOffset() + 1;
    }

    /**
     * Sets the sizes of the container and of those inside it, after parsing.
     * 
     * @return The size.
     */
    int computeSize() {
      size = this instanceof Element ? 2 : 0;
      for (Node child : children) {
        size += child instanceof Container ? ((Container) child).computeSize() : child.size();
      }
      return size;
    }

    @Override
    public int getType() {
      return -1;
    }

    @Override
    public String getTextContent() {
      StringBuilder sb = new StringBuilder();
      for (Node child : children) {
        if (child instanceof Text || child instanceof Container) {
          sb.append(child.getTextContent());
        }
      }
      return sb.toString();
    }

    @Override
    int size() {
      return size;
    }

    @Override
    void write(StringBuilder sb, Map<String, String> scope) {
      for (Node child : children) {
        child.write(sb, scope);
      }
    }
  }

  /**
   * An element.
   */
  class Element extends Container implements AuthorElement {
    /**
     * The qualified name.
     */
    final String qName;
    /**
     * The namespace, "" for none.
     */
    final String namespace;
    /**
     * The attributes by qualified name, in order.
     */
    final Map<String, AttrValue> attributes = new LinkedHashMap<>();

    Element(String qName, String namespace) {
      this.qName = qName;
      this.namespace = namespace;
      size = 2;
    }

    @Override
    public int getType() {
      return NODE_TYPE_ELEMENT;
    }

    @Override
    public String getName() {
      return qName;
    }

    @Override
    public String getLocalName() {
      return qName.substring(qName.indexOf(':') + 1);
    }

    @Override
    public String getNamespace() {
      return namespace;
    }

    @Override
    public AttrValue getAttribute(String name) {
      return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, AttrValue value) {
      attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
      attributes.remove(name);
    }

    @Override
    public List<AuthorNode> getContentNodes() {
      return Collections.unmodifiableList(new ArrayList<AuthorNode>(children));
    }

    @Override
    void write(StringBuilder sb, Map<String, String> scope) {
      Map<String, String> inner = scope;
      sb.append('<').append(qName);
      for (Map.Entry<String, AttrValue> attribute : attributes.entrySet()) {
        String name = attribute.getKey();
        sb.append(' ').append(name).append("=\"").append(attribute.getValue().getRawValue()).append('"');
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
          if (inner == scope) {
            inner = new HashMap<>(scope);
          }
          inner.put(name.equals("xmlns") ? "" : name.substring(6), attribute.getValue().getValue());
        }
      }
      // Declares the prefixes of the element and its attributes that nothing declared yet.
      int colon = qName.indexOf(':');
      String prefix = colon > 0 ? qName.substring(0, colon) : "";
      if (!attributes.containsKey(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix)
          && !namespace.equals(inner.get(prefix))) {
        inner = declare(sb, scope, inner, prefix, namespace);
      }
      for (String name : attributes.keySet()) {
        colon = name.indexOf(':');
        if (colon > 0 && !name.startsWith("xmlns") && !inner.containsKey(name.substring(0, colon))
            && "css".equals(name.substring(0, colon))) {
          inner = declare(sb, scope, inner, "css", CSS_NS);
        }
      }
      if (children.isEmpty()) {
        sb.append("/>");
      } else {
        sb.append('>');
        super.write(sb, inner);
        sb.append("</").append(qName).append('>');
      }
    }

    /**
     * Writes a namespace declaration and adds it to the scope.
     */
    private Map<String, String> declare(StringBuilder sb, Map<String, String> scope, Map<String, String> inner,
        String prefix, String uri) {
      sb.append(prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix).append("=\"").append(BasicXmlUtil.escapeAttributeValue(uri)).append('"');
      if (inner == scope) {
        inner = new HashMap<>(scope);
      }
      inner.put(prefix, uri);
      return inner;
    }

    @Override
    public String toString() {
      return "<" + qName + "> " + (parent == null ? "detached" : getStartOffset() + "-" + getEndOffset());
    }
  }

  /**
   * Builds the tree from the SAX events.
   */
  private class Builder extends DefaultHandler2 {
    /**
     * The open containers.
     */
    private final Deque<Container> open = new ArrayDeque<>(Collections.singleton(top));
    /**
     * True inside the DTD, whose comments are not kept.
     */
    private boolean inDTD;

    /**
     * Adds a node to the innermost open container.
     */
    private void add(Node node) {
      node.parent = open.peek();
      open.peek().children.add(node);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      Element element = new Element(qName, uri == null ? "" : uri);
      for (int i = 0; i < atts.getLength(); i++) {
        element.attributes.put(atts.getQName(i), new AttrValue(BasicXmlUtil.escapeAttributeValue(atts.getValue(i))));
      }
      if (root == null) {
        root = element;
      }
      add(element);
      open.push(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      open.pop();
    }

    @Override
    public void characters(char[] ch, int startIndex, int length) {
      if (open.peek() != top) {
        List<Node> children = open.peek().children;
        Node last = children.isEmpty() ? null : children.get(children.size() - 1);
        if (last instanceof Text) {
          ((Text) last).text += new String(ch, startIndex, length);
        } else {
          add(new Text(new String(ch, startIndex, length)));
        }
      }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int startIndex, int length) {
      characters(ch, startIndex, length);
    }

    @Override
    public void processingInstruction(String target, String data) {
      add(new Comment(target, data == null ? "" : data));
    }

    @Override
    public void comment(char[] ch, int startIndex, int length) {
      if (!inDTD) {
        add(new Comment(null, new String(ch, startIndex, length)));
      }
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) {
      inDTD = true;
    }

    @Override
    public void endDTD() {
      inDTD = false;
    }
  }
}
