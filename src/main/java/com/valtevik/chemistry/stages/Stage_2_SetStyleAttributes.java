package com.valtevik.chemistry.stages;

import com.valtevik.chemistry.css.CssConstants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.AuthorDocumentFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.AuthorDocumentFacadeFactory;
import ro.dalvetec.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.TableLogicalLayout;
import ro.dalvetec.ecss.css.csstopdf.facade.TableLogicalLayoutFacade;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.FontLoadInfo;
import ro.dalvetec.exml.view.graphics.Color;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Adds CSS styling information to the elements of the processed document as XML attributes using the
 * 'css' prefix (e.g. css:color="#ff00ff" or css:font-size="9pt").
 * Similarly, adds elements corresponding to the ':before' and ':after' pseudo elements (e.g.
 * &lt;css:before&gt;!&lt;/css:before&gt;)
 */
public class Stage_2_SetStyleAttributes implements Stage, PageRulesProvider, FontFaceProvider {

	/**
	 * <p>The fallback fonts list to serif.</p>
	 */
	public static final String SERIF_FALLBACK_FONTS_SERIES = "serif, Times, Times New Roman, Symbol, MingLiU, MS Mincho, Arial Unicode MS";
	/**
	 * The CSS which should apply to every processed document.
	 */
	private InputSource[] cssInputSources;

	/**
	 * The list of page rules encountered in the stylesheet(s).
	 */
	private List<PageRule> pageRules;

	/**
	 * Used for manipulating the XML document.
	 */
	private AuthorDocumentController controller;

	/**
	 * Used to manipulate the CSS stylesheet.
	 */
	private StyleSheetFacade stylesheet;

	/**
	 * Manages the counters used by this parser.
	 */
	private CountersManagerFacade countersManager;
	/**
	 * Contains FontFace data extracted from the used style sheets.
	 */
	private List<FontLoadInfo> fontFaces;

	/**
	 * True if margins/border width/paddings must take RTL documents into account.
	 */
	private boolean isAdaptingMarginsBordersPaddingForRTL = false;

	/**
	 * Utility for creating attribute value instances.
	 */
	private AttrValueBuilder attrValueBuilder;

	/**
	 * Utility for generating static content elements.
	 */
	private StaticContentGenerator staticContentGenerator;

	private boolean isHTML;

	private boolean noW3CPageSplitPolicy;

	/**
	 * The stack of logical table layouts.
	 * 
	 * <div>
	 * <ul>
	 * <li>One table will be added onto the stack when a table is encountered.
	 * <li>The table logical layout will be removed from the stack when the table ends.
	 * </ul>
	 * </div>
	 */
	private Deque<TableLogicalLayout> tllStack = new ArrayDeque<>();
	/**
	 * A facade for the logical table layout information.
	 */
	private TableLogicalLayoutFacade tableLogicalLayoutFacade;

	/**
	 * Constructor.
	 * 
	 * @param cssInputSources The stylesheet entries independent of the document being processed.
	 *          May be zero length.
	 * @param adaptMarginsBordersPaddingForRTL <code>true </code> to adapt marging/border/padding for RTL.
	 * @param isHTML <code>true</code> if it is a HTML document.
	 * @param noW3CPageSplitPolicy <code>true</code> to skip annotating the named page breaks.
	 */
	public Stage_2_SetStyleAttributes(InputSource[] cssInputSources,
			boolean adaptMarginsBordersPaddingForRTL, AttrValueBuilder attrValueBuilder, boolean isHTML, boolean noW3CPageSplitPolicy) {
		this.attrValueBuilder = attrValueBuilder;
		this.isHTML = isHTML;
    this.noW3CPageSplitPolicy = noW3CPageSplitPolicy;
		
		staticContentGenerator = new StaticContentGenerator(attrValueBuilder);

		isAdaptingMarginsBordersPaddingForRTL = adaptMarginsBordersPaddingForRTL;

		// Slot 0 is reserved for the bundled default stylesheet so that it is passed first, and
		// the caller's sources follow, shifted by one, in their given order. With a zero-length
		// argument the array holds only the default.
		this.cssInputSources = new InputSource[cssInputSources.length + 1];
		System.arraycopy(cssInputSources, 0, this.cssInputSources, 1, cssInputSources.length);

		// We always use the plugin provided CSS as the first stylesheet
		try {
			URL defaultCSSURL = this.getClass().getResource("/chemistry-default.css");

			// Read as UTF-8 and given its URI so relative references inside it resolve against the
			// resource location.
			InputSource defaultCSSIS = new InputSource(new InputStreamReader(defaultCSSURL.openStream(), "UTF-8"));
			defaultCSSIS.setURI(defaultCSSURL.toURI().toString());
			this.cssInputSources[0] = defaultCSSIS;
		} catch (URISyntaxException | IOException ex) {
			// If the resource cannot be read, the error is only logged and slot 0 stays null.
			logger.error(ex, ex);
		}

		// The default font-weight is 'normal' -- i.e. 400
		DEFAULT_STYLES.setProperty(Styles.KEY_FONT_WEIGHT, Integer.valueOf(400));
	}

	/**
	 * Sample implementation for {@link Styles}. It also provides access to the
	 * {@link LexicalUnit} part of a compiled CSS property.
	 * 
	 */
	public static class StylesWithLU extends Styles {

		/**
		 * The value of the properties which has been defined as a {@link LexicalUnit}.
		 */
		private LexicalUnit[] luArray = new LexicalUnit[pmCounter];

		/**
		 * Constructor.
		 */
		public StylesWithLU() {
			super(true);
		}

		/**
		 * @see ro.dalvetec.ecss.css.Styles#setProperty(int, java.lang.Object, LexicalUnit)
		 */
		@Override
		public void setProperty(int property, Object value, LexicalUnit lu) {
			super.setProperty(property, value, lu);
			// Units are kept per property index, and the array is sized pmCounter, so every index
			// must be below it.
			luArray[property] = lu;
		}

		/**
		 * @see ro.dalvetec.ecss.css.Styles#getLexicalUnit(int)
		 */
		@Override
		public LexicalUnit getLexicalUnit(int prop) {
			return luArray[prop];
		}

		/**
		 * @see ro.dalvetec.ecss.css.Styles#clone()
		 */
		@Override
		public Object clone() {
			StylesWithLU clonedStyles = (StylesWithLU) super.clone();
			// Copies the lexical units into an array of the clone's own, so the clone answers
			// getLexicalUnit like the original does and neither changes the other's.
			clonedStyles.luArray = new LexicalUnit[luArray.length];
			System.arraycopy(luArray, 0, clonedStyles.luArray, 0, luArray.length);
			return clonedStyles;
		}

		/**
		 * @see ro.dalvetec.ecss.css.Styles#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object other) {
			// Lexical units take no part in equality: it is the superclass result plus the
			// requirement that the other object is also a StylesWithLU. hashCode stays the
			// superclass's to match.
			boolean equals = super.equals(other);
			equals = equals && other instanceof StylesWithLU;
			return equals;
		}

		/**
		 * @see ro.dalvetec.ecss.css.Styles#hashCode()
		 */
		@Override
		public int hashCode() {
			return super.hashCode();
		}

		/**
		 * @return always <code>true</code>.
		 */
		public boolean isEditable() {
			return true;
		}
	};

	@Override
	public StreamSource process(StreamSource inputSource) throws StageException {
		try {
			AuthorDocumentFacadeFactory factory = new AuthorDocumentFacadeFactory();
			// The supplier makes every computed style a StylesWithLU, so getLexicalUnit returns
			// the units recorded by setProperty, and addStylingAttribute writes source text from
			// them.
			AuthorDocumentFacade facade = factory.createFacade(inputSource, cssInputSources, StylesWithLU::new,
			    OxygenInstallDir.DIR);
			controller = facade.getController();
			AuthorDocument document = facade.getDocument();
			countersManager = facade.getCountersManagerFacade();
			stylesheet = facade.getStylesheetFacade();
			fontFaces = facade.getFontFaces();
			tableLogicalLayoutFacade = facade.getTableLogicalLayoutFacade();

			pageRules = stylesheet.getPageRules();

			AuthorElement rootElement = (AuthorElement) document.getRootElement();

			// Do cleanup
			// Delete attribute specifying the Namespaces declared by the root element
			if (rootElement.getAttribute("css:declared-ns") != null) {
				rootElement.removeAttribute("css:declared-ns");
			}
      
      // Declare the css namespace prefix
			rootElement.setAttribute("xmlns:css", attrValueBuilder.createAttribute("http://www.w3.org/1998/CSS"));

			// Recursively process the elements' contents
			decorate(rootElement, null, null);

			// Runs only after the whole tree has been decorated, and is skipped when
			// noW3CPageSplitPolicy is set.
			if(!noW3CPageSplitPolicy) {
  			// Handle the page break-before/break-after properties
  			Stage_2_NamedPageBreaksAnnotator annotator = new Stage_2_NamedPageBreaksAnnotator(stylesheet, rootElement,
  					attrValueBuilder);
  			annotator.annotatePageBreaks();
			}

			StreamSource nextInputSource = new StreamSource(facade.getDocumentReader());
			// Keeping the system id lets later stages resolve relative references against the
			// original document location.
			nextInputSource.setSystemId(inputSource.getSystemId());
			return nextInputSource;
		} catch (Exception e) {
			// Any failure, including runtime exceptions, is wrapped so callers only ever see
			// StageException.
			throw new StageException(e.getMessage(), e);
		}
	}

	/** Shared Styles for default values. */
	private static final Styles DEFAULT_STYLES = new Styles(true);

	private static final Logger logger = Logger.getLogger(Stage_2_SetStyleAttributes.class.getName());

	/**
	 * Decorates the supplied {@link AuthorElement} and all of its descendants.
	 * 
	 * @param element The Element to decorate
	 */
	private void decorate(AuthorElement element, AuthorElement parentElement, Styles parentStyles) {
		if (isHTML) {
			String elementName = element.getName();

			// Add namespaces and prefixes for SVG and MathML
		  if ("svg".equals(elementName)) {
			  element.setAttribute("xmlns", attrValueBuilder.createAttribute("http://www.w3.org/2000/svg"));
		  } else if ("math".equals(elementName)) {
		    element.setAttribute("xmlns", attrValueBuilder.createAttribute("http://www.w3.org/1998/Math/MathML"));
		  }
		}

		// Elements in the SVG or MathML namespace get no css attributes or generated elements, and
		// their descendants are not visited. In HTML input the xmlns attribute above is set before
		// this test runs.
		if (!isInSVGOrMathML(element)) {
			// The last generated element, used to insert the following generated elements in order
			AuthorElement lastSynthetic = null;
			// Get the styles for this element
			Styles styles = stylesheet.getStyles(element);

			// Cater for <a> elements
			String linkURL = styles.getLinkURL();
			if (linkURL != null) {
				// Pushed before the children are visited and popped at the end of this method, so
				// a descendant without its own link-url gets the nearest ancestor's URL in
				// addLinkAttribute.
				linkStack.push(linkURL);
			}

			// Push a logical table layout on the stack.
			TableLogicalLayout tll = null;
			if ("table".equals(styles.getDisplay())) {
				// Start of a new table: create the logical table layout object and push it on the stack
				tll = tableLogicalLayoutFacade.createTableLogicalLayout(element);
				if (tll != null) {
					// The top of the stack is the innermost enclosing table, and
					// addRowAndColumnAttribute reads it for the cells below. A null layout is not
					// pushed, and the matching pop below is skipped.
					tllStack.push(tll);
				}
			}

			// Add required attribs
			addStylingAttributes(element, styles, parentStyles);

			// Handle pseudos
			lastSynthetic = decoratePseudoBefores(styles, element, lastSynthetic);
			lastSynthetic = decoratePseudoMarker(styles, element, lastSynthetic);
			lastSynthetic = decoratePseudoFirstLetter(styles, element, lastSynthetic);
			lastSynthetic = decoratePseudoFirstLine(styles, element, lastSynthetic);
			lastSynthetic = decorateStringSets(styles, element, lastSynthetic);
			lastSynthetic = decoratePropertyContent(Styles.KEY_BOOKMARK_LABEL, styles, element, lastSynthetic);
			
			// Handle PDF meta
			lastSynthetic = decoratePropertyContent(Styles.KEY_OXY_PDF_META_AUTHOR, styles, element, lastSynthetic);
			lastSynthetic = decoratePropertyContent(Styles.KEY_OXY_PDF_META_TITLE, styles, element, lastSynthetic);
			lastSynthetic = decoratePropertyContent(Styles.KEY_OXY_PDF_META_DESCRIPTION, styles, element, lastSynthetic);
			lastSynthetic = decoratePropertyContent(Styles.KEY_OXY_PDF_META_KEYWORD, styles, element, lastSynthetic);
			lastSynthetic = decoratePropertyContent(Styles.KEY_OXY_PDF_META_KEYWORDS, styles, element, lastSynthetic);
			lastSynthetic = decorateCustomMeta(styles, element, lastSynthetic);
			
			lastSynthetic = decoratePseudoFootnotes(styles, element, lastSynthetic);
			// Content on the element itself is generated last, after every other generated
			// element, and is named content-on-element rather than after the property.
			decoratePropertyContent(Styles.KEY_MIXED_CONTENT,
					"content-on-element", styles, element, lastSynthetic);

			// Process children...
			List<AuthorNode> children = element.getContentNodes();
			for (AuthorNode child : children) {
				// The css prefix is bound to this namespace on the root, so the generated css:*
				// children are passed over and never decorated as source elements.
				if (!"http://www.w3.org/1998/CSS".equals(child.getNamespace())) {
					int type = child.getType();
					switch (type) {
					case AuthorNode.NODE_TYPE_ELEMENT:
						// Element node: recursion
						decorate((AuthorElement) child, element, styles);
						break;
					default:
						break;
					}
				}
			}

			// After elements
			decoratePseudoAfters(styles, element);

			// Pop link URLs associated with 'link-url' property
			if (linkURL != null) {
				linkStack.pop();
			}

			// Pop logical table layout associated with the current table
			if (tll != null) {
				// Must stay paired with the push above. Popping only after the children and the
				// css:after elements keeps the innermost table on top for nested tables.
				tllStack.pop();
			}
		}
	}
	
	
	private AuthorElement decorateCustomMeta(Styles styles, AuthorElement elementImpl, AuthorElement lastSynthetic) {
    @SuppressWarnings("unchecked")
    Map<String, StaticContent[]> customMeta = ((Map<String, StaticContent[]>) styles.getProperty(Styles.KEY_OXY_PDF_META_CUSTOM));
    // Only a map with exactly one entry is emitted, and its key becomes the name attribute of the
    // generated element. An empty map, or one with several entries, adds nothing.
    if (customMeta != null && customMeta.size() == 1) {
      lastSynthetic = decorateContent(Styles.KEY_OXY_PDF_META_CUSTOM, null, styles, elementImpl, lastSynthetic, customMeta.values().iterator().next());
      lastSynthetic.setAttribute("name", attrValueBuilder.createAttribute(customMeta.keySet().iterator().next()));
    }
    
	  return lastSynthetic;
	}

	/**
	 * Check if the element has an SVG or MathML namespace.
	 * 
	 * @param element The element to check.
	 * 
	 * @return <code>true</code> if the element has an SVG or MathML namespace.
	 */
	private boolean isInSVGOrMathML(AuthorElement element) {
		String namespace = element.getNamespace();
		return "http://www.w3.org/2000/svg".equals(namespace)
				|| "http://www.w3.org/1998/Math/MathML".equals(namespace);
	}

	/**
	 * Adds any 'after' pseudo-elements which should apply to the supplied element.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which any 'after' pseudo-elements should be added
	 */
	private void decoratePseudoAfters(Styles styles, AuthorElement element) {
		AuthorElementBaseInterface[] pseudos = stylesheet.getAfterElements(element);
		if (pseudos != null) {
			int length = pseudos.length;
			for (int i = 0; i < length; i++) {

				AuthorElement synthetic = controller.createElement("css:after");
				Styles pseudoStyles = stylesheet.getStyles(pseudos[i]);
				// The pseudo's styles are compared against the owner's styles, so inheritable
				// values equal to the owner's are not repeated.
				addStylingAttributes(synthetic, pseudoStyles, styles);

				// Insert the generated node
				controller.insertElement(element.getEndOffset(), synthetic);
				// Nothing here is ever undone; clearing the history after each insertion keeps the
				// undo manager from holding every edit.
				controller.getUndoManager().discardAllEdits();

				// Populate the content of the generated element
				staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, pseudos[i],
						synthetic, pseudoStyles.getMixedContent(), styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
			}
		}
	}

	/**
	 * Adds any 'stringsets' which should apply to the supplied element. These will all be added as
	 * individual elements.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which any stringset should be added
	 */
	@SuppressWarnings("unchecked")
	private AuthorElement decorateStringSets(Styles styles, AuthorElement element,
			AuthorElement lastSynthetic) {
		Map<String, StaticContent[]> stringSet = (Map<String, StaticContent[]>) styles
				.getProperty(Styles.KEY_STRING_SET);
		if (stringSet != null && !stringSet.isEmpty()) {
			Set<Map.Entry<String, StaticContent[]>> entries = stringSet.entrySet();
			int offset = element.getStartOffset();
			for (Map.Entry<String, StaticContent[]> entry : entries) {

				AuthorElement synthetic = controller.createElement("css:string-set");
				synthetic.setAttribute("name", attrValueBuilder.createAttribute(entry.getKey()));

				// Insert the generated node
				controller.insertElement(offset + 1, synthetic);
				controller.getUndoManager().discardAllEdits();

				// Populate the content of the generated element
				staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, element,
						synthetic, entry.getValue(), styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

				lastSynthetic = synthetic;
			}
		}
		return lastSynthetic;
	}

	/**
	 * Adds any 'marker' pseudo-element which should apply to the supplied element.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which any 'marker' pseudo-element should be added
	 */
	private AuthorElement decoratePseudoMarker(Styles styles, AuthorElement element,
			AuthorElement lastSynthetic) {
		AuthorElementBaseInterface pseudo = stylesheet.getMarkerElement(element);
		return decorateSimplePseudo(styles, element, lastSynthetic, pseudo);
	}

	/**
	 * Adds any 'first-letter' pseudo-element which should apply to the supplied element.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which any 'first-letter' pseudo-element should be added
	 */
	private AuthorElement decoratePseudoFirstLetter(Styles styles, AuthorElement element,
			AuthorElement lastSynthetic) {
		AuthorElementBaseInterface pseudo = stylesheet.getFirstLetterElement(element);
		return decorateSimplePseudo(styles, element, lastSynthetic, pseudo);
	}

	/**
	 * Adds any 'first-line' pseudo-element which should apply to the supplied element.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which any 'first-line' pseudo-element should be added
	 */
	private AuthorElement decoratePseudoFirstLine(Styles styles, AuthorElement element,
			AuthorElement lastSynthetic) {
		AuthorElementBaseInterface pseudo = stylesheet.getFirstLineElement(element);
		return decorateSimplePseudo(styles, element, lastSynthetic, pseudo);
	}

	/**
	 * Add the simple pseudo elements.
	 * 
	 * @param styles The parent element styles.
	 * @param elementImpl The parent element.
	 * @param pseudo The pseudo element.
	 */
	private AuthorElement decorateSimplePseudo(Styles styles, AuthorElement elementImpl,
			AuthorElement lastSynthetic, AuthorElementBaseInterface pseudo) {
		if (pseudo != null) {
			int offset = elementImpl.getStartOffset();
			AuthorElement synthetic = controller.createElement("css:" + pseudo.getName());
			Styles pseudoStyles = stylesheet.getStyles(pseudo);
			addStylingAttributes(synthetic, pseudoStyles, styles);
			// Insert the generated node
			controller.insertElement(offset + 1, synthetic);
			controller.getUndoManager().discardAllEdits();
			// Populate the content of the generated element
			staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, pseudo, synthetic,
					pseudoStyles.getMixedContent(), styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

			lastSynthetic = synthetic;
		}

		return lastSynthetic;
	}

	/**
	 * Takes a a property that takes static content and decorate the document.
	 * 
	 * @param propertyIndex The property index defined in {@link Styles}.
	 * @param styles The styles object.
	 * @param element The element to decorate
	 * @param lastSynthetic The last synthetic element added.
	 * 
	 * @return lastSynthetic
	 */
	private AuthorElement decoratePropertyContent(int propertyIndex, Styles styles, AuthorElement element,
			AuthorElement lastSynthetic) {
		return decoratePropertyContent(propertyIndex, null, styles, element, lastSynthetic);
	}

	/**
	 * Takes a a property that takes static content and decorate the document.
	 * 
	 * @param propertyIndex The property index defined in {@link Styles}.
	 * @param syntheticElementName The name of the generated element, or <code>null</code> to derive it
	 *          from the property name.
	 * @param styles The styles object.
	 * @param element The element to decorate
	 * @param lastSynthetic The last synthetic element added.
	 * 
	 * @return lastSynthetic
	 */
	private AuthorElement decoratePropertyContent(int propertyIndex, String syntheticElementName,
			Styles styles, AuthorElement element, AuthorElement lastSynthetic) {
		StaticContent[] content = (StaticContent[]) styles.getProperty(propertyIndex);
		return decorateContent(propertyIndex, syntheticElementName, styles, element, lastSynthetic, content);
	}

  private AuthorElement decorateContent(int propertyIndex, String syntheticElementName, Styles styles, AuthorElement element,
      AuthorElement lastSynthetic, StaticContent[] content) {
    if (content != null && content.length > 0) {
      String propertyName;
      if (syntheticElementName == null) {
        propertyName = hackPropertyName(propertyIndex, styles);
      } else {
        propertyName = syntheticElementName;
      }
      AuthorElement synthetic = controller.createElement("css:" + propertyName);
      if (lastSynthetic != null){
        // getEndOffset() + 1 is the position just past the previous generated element, so property
        // content follows the generated elements in the order they were added. With none yet,
        // start offset + 1 is the first position inside the element.
        controller.insertElement(lastSynthetic.getEndOffset() + 1, synthetic);
      } else {
        controller.insertElement(element.getStartOffset() + 1, synthetic);
      }
      controller.getUndoManager().discardAllEdits();

      // Populate the content of the generated element
      staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, element, synthetic,
          content, styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

      lastSynthetic = synthetic;
    }
    return lastSynthetic;
  }

	/**
	 * Adds any 'before' pseudo-element which should apply to the supplied element.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which any 'before' pseudo-element should be added
	 */
	private AuthorElement decoratePseudoBefores(Styles styles, AuthorElement element,
			AuthorElement lastSynthetic) {
		AuthorElementBaseInterface[] pseudos = stylesheet.getBeforeElements(element);
		if (pseudos != null) {
			int length = pseudos.length;
			int offset = element.getStartOffset();
			// Every insertion lands at the same spot just inside the start tag and pushes earlier
			// ones down, so walking backwards leaves the css:before elements in the same order as
			// pseudos.
			for (int i = length - 1; i >= 0; i--) {
				// Add in reverse order because we will be inserting after the element's opening tag
				AuthorElement synthetic = controller.createElement("css:before");
				Styles pseudoStyles = stylesheet.getStyles(pseudos[i]);
				addStylingAttributes(synthetic, pseudoStyles, styles);

				// Insert the generated node
				controller.insertElement(offset + 1, synthetic);
				controller.getUndoManager().discardAllEdits();

				// Populate the content of the generated element
				staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, pseudos[i],
						synthetic, pseudoStyles.getMixedContent(), styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

				// Because the loop runs backwards, the value left here is the element for
				// pseudos[0], the first css:before in document order; decorateContent later places
				// its element right after whatever is returned.
				lastSynthetic = synthetic;
			}
		}
		return lastSynthetic;
	}

	/**
	 * Adds footnote information (if any) which should apply to the supplied element.
	 * 
	 * @param styles The styles for the supplied element
	 * @param element The element to which footnote information (if any) should be added
	 */
	private AuthorElement decoratePseudoFootnotes(Styles styles, AuthorElement element,
			AuthorElement lastSyntheticBefore) {
		if ("footnote".equals(styles.getProperty(Styles.KEY_FLOAT))) {
			AuthorElementBaseInterface fnCall = stylesheet.getFootnoteCallElement(element);
			Styles fncStyles = stylesheet.getStyles(fnCall);
			AuthorElement synthetic = controller.createElement("css:footnote-call");
			addStylingAttributes(synthetic, fncStyles, styles);
			int offset = element.getStartOffset();
			controller.insertElement(offset + 1, synthetic);
			controller.getUndoManager().discardAllEdits();
			StaticContent[] fncStaticContent = fncStyles.getMixedContent();
			if (fncStaticContent != null) {
				staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, 
						synthetic, synthetic, fncStaticContent, styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
			}

			AuthorElementBaseInterface fnMarker = stylesheet.getFootnoteMarkerElement(element);
			Styles fnmStyles = stylesheet.getStyles(fnMarker);
			StaticContent[] fnmStaticContent = fnmStyles.getMixedContent();

			synthetic = controller.createElement("css:footnote-marker");
			addStylingAttributes(synthetic, fnmStyles, styles);
			// The marker goes in at the same offset as the call, after it, so it ends up before
			// css:footnote-call. The marker is the element returned, so the mixed content added
			// later in decorate goes right after it.
			controller.insertElement(offset + 1, synthetic);
			controller.getUndoManager().discardAllEdits();

			// Populate the content of the generated element
			if (fnmStaticContent != null) {
				staticContentGenerator.addStaticContentElements(controller, stylesheet, countersManager, 
						synthetic, synthetic, fnmStaticContent, styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
			}

			lastSyntheticBefore = synthetic;
		}
		return lastSyntheticBefore;
	}

	/**
	 * Adds the specified Styles as XML attributes on the supplied element
	 * 
	 * @param element The element to which the attributes should be added
	 * @param styles The styles used to create the attributes
	 * @param parentStyles if set the properties will not be added if the value is the same as in the
	 *          parent style
	 */
	private void addStylingAttributes(AuthorElement element, Styles styles, Styles parentStyles) {
		if (logger.isDebugEnabled()) {
			logger.debug(
					"====================================================================================================");
			logger.debug("Decorating: " + element + " with styles " + styles.hashCode());
		}

		// Always add the display attribute
		addDisplayAttribute(element, styles);

		// Then add all other recognized properties
		int recognizedPropertiesNumber = styles.getRecognizedPropertiesNumber();
		for (int i = 0; i < recognizedPropertiesNumber; i++) {
			// Display debug info about the property being set
			boolean debug = false;
			if (isNotUsed(styles, i)) {
				if (debug) {
					logger.debug("Is not used: " + Styles.getPropertyName(i));
				}

			} else if (Styles.KEY_MIXED_CONTENT != i) {
				// Handle special cases
				if (Styles.KEY_LINK == i) {
					addLinkAttribute(element, styles, i);

				} else if (Styles.KEY_BACKGROUND_IMAGE == i) {
					addBackgroundImageAttribute(element, styles, i);

				} else if (Styles.KEY_TEXT_DECORATION_LINE == i) {
					addTextDecorationAttribute(element, styles, i);

				} else if (Styles.KEY_LIST_STYLE_IMAGE == i) {
					addListStyleImageAttribute(element, styles, i);

				} else if (Styles.isInheritable(i)) {
					// Inheritable properties are written only where they differ from the parent,
					// or from the defaults at the root. With the default font-weight set to 400, a
					// root element of weight 400 gets no css:font-weight.
					if (parentStyles != null) {
						if (!sameValue(i, styles, parentStyles)) {
							addStylingAttribute(element, i, styles);
						}
					} else {
						if (!sameValue(i, styles, DEFAULT_STYLES)) {
							addStylingAttribute(element, i, styles);
						}
					}

				} else if (!sameValue(i, styles, DEFAULT_STYLES)) {
					addStylingAttribute(element, i, styles);
				}
			}
		}

	} // END: addStylingAttributes()

	// The link URLs to be used
	private Deque<String> linkStack = new ArrayDeque<>();

	/**
	 * Adds an appropriate 'background-image' attribute, using the value of the 'background-image'
	 * property.
	 * 
	 * @param element The element to which the background image attribute should be added
	 * @param styles The styles for the element in question
	 * @param i The Styles index (i.e. KEY_BACKGROUND_IMAGE)
	 */
	private void addBackgroundImageAttribute(AuthorElement element, Styles styles, int i) {
		Object compiledValue = styles.getProperty(i);
		if (compiledValue instanceof URIContent) {
			addStylingAttribute(element, i, styles);

			// The background image property was specified as a URI. We should add also the dimensions
			// of the image to the element to be able to generate proper pdf
			if (styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null) {
				try {
					URL imageURL = ((URIContent) compiledValue).getCatalogExpandedURL();
					Rectangle size = ImageFacade.getImageSizeForRasterImage(imageURL);
					if (size != null) {
						element.setAttribute("css:extracted-background-image-width",
								attrValueBuilder.createAttribute(String.valueOf(size.width)));
						element.setAttribute("css:extracted-background-image-height",
								attrValueBuilder.createAttribute(String.valueOf(size.height)));
					}
				} catch (MalformedURLException e) {
					logger.error("Invalid URL specified for 'background-image': " + styles.getLexicalUnit(i));
				}
			}
		}
	}

	/**
	 * Adds an appropriate 'link' attribute, using the value of the 'link-url' property.
	 * 
	 * @param element The element to which the link attribute should be added
	 * @param styles The styles for the element in question
	 * @param i The Styles index (i.e. KEY_LINK)
	 */
	private void addLinkAttribute(AuthorElement element, Styles styles, int i) {
		String link = styles.getLinkURL();
		if (link == null && !linkStack.isEmpty()) {
			// An ancestor might have specified a link URL
			link = linkStack.peek();
		}
		if (link != null) {
			addStylingAttribute(element, i, styles, link, null);
		}
	}

	/**
	 * Adds an appropriate 'text-decoration-line' attribute, using the value of the
	 * 'text-decoration-line' property.
	 * 
	 * @param element The element to which the attribute should be added
	 * @param styles The styles for the element in question
	 * @param i The Styles index (i.e. KEY_TEXT_DECORATION_LINE)
	 */
	private void addTextDecorationAttribute(AuthorElement element, Styles styles, int i) {
		String[] decorations = styles.getTextDecorationLine();
		// A single none writes nothing. Several values are joined with spaces, so underline and
		// overline give "underline overline".
		if (decorations.length == 1) {
			if (!"none".equals(decorations[0])) {
				addStylingAttribute(element, Styles.KEY_TEXT_DECORATION_LINE, styles, decorations[0], null);
			}
		} else {
			StringBuilder allDecorations = new StringBuilder();
			for (int j = 0; j < decorations.length; j++) {
				allDecorations.append(decorations[j]);
				if (j != decorations.length - 1) {
					allDecorations.append(' ');
				}
			}
			addStylingAttribute(element, Styles.KEY_TEXT_DECORATION_LINE, styles, allDecorations.toString(), null);
		}
	}

	/**
	 * Utility method used to determine whether the value of the supplied property is the same in both
	 * of the supplied Styles.
	 * 
	 * @param propertyIndex The property to be compared
	 * @param first One of the Styles to be compared
	 * @param second One of the Styles to be compared
	 * @return <code>true</code> if, and only if the value of the supplied property is the same in
	 *           both of the supplied Styles
	 */
	private boolean sameValue(int propertyIndex, Styles first, Styles second) {
		Object v1 = first.getProperty(propertyIndex);
		Object v2 = second.getProperty(propertyIndex);
		return Equaler.verifyEquals(v1, v2);
	}

	/**
	 * Adds the 'display' attribute and value to the supplied element.
	 * 
	 * @param element The element to which the 'display' attribute should be added
	 * @param styles The styles for the supplied element
	 */
	private void addDisplayAttribute(AuthorElement element, Styles styles) {
		String display;

		if (styles.isMorphDisplay()) {
			// Inline elements get 'inline', all the others get 'block'.
			if (stylesheet.isInline(element)) {
				display = "inline";
			} else {
				display = "block";
			}

		} else {
			display = styles.getDisplay();
		}

		// The 'display' of an element with a 'page' property must be block
		if (styles.getProperty(Styles.KEY_PAGE) != null) {
			// Don't care about other values than block, table, none
			if (display != "block" && display != "table" && display != "none") {
				// An element with a page property is forced to block unless it is already block,
				// table or none.
				display = "block";
			}
		}

		// Table cells get their row and column indexes
		if (display.equals(CssConstants.TABLE_CELL)) {
			// Cells get their row and column from the innermost table layout on tllStack.
			addRowAndColumnAttribute(element);
		}

		element.setAttribute("css:display", attrValueBuilder.createAttribute(display));
	}

	/**
	 * Add css:table-row and css:table-column to be used in CSS mappings and the FOP PDF layout.
	 * 
	 * @param cellElement The table cell element.
	 */
	private void addRowAndColumnAttribute(AuthorElement cellElement) {
		// use tll: Faster to find cell indexes by counting
		if (!tllStack.isEmpty()) {
			TableLogicalLayout tll = tllStack.peek();
			// Index 0 is the row and index 1 the column. Null means the layout has no index for
			// this cell, and nothing is written.
			int[] rowAndColumn = tll.getCellIndex(cellElement);
			if (rowAndColumn != null) {
				cellElement.setAttribute("css:table-row", attrValueBuilder.createAttribute(String.valueOf(rowAndColumn[0])));
				cellElement.setAttribute("css:table-column",
						attrValueBuilder.createAttribute(String.valueOf(rowAndColumn[1])));
			}
		}
	}

	/**
	 * Tests whether the subject Style is used.
	 * 
	 * @param styles Styles object to test against
	 * @param i the property index.
	 * 
	 * @return true if this property is NOT used, false otherwise
	 */
	private boolean isNotUsed(Styles styles, int i) {
		// Display is left out because addDisplayAttribute always writes it. String-set,
		// bookmark-label and the PDF meta properties are emitted as generated elements by
		// decorate, not as attributes. A border or outline width is dropped when its style is
		// none.
		boolean skip = false;

		if (Styles.KEY_MIXED_CONTENT == i) {
			skip = true;

		} else if ((Styles.KEY_BORDER_LEFT_WIDTH == i && "none".equals(styles.getBorderLeftStyle()))
				|| (Styles.KEY_BORDER_RIGHT_WIDTH == i && "none".equals(styles.getBorderRightStyle()))
				|| (Styles.KEY_BORDER_TOP_WIDTH == i && "none".equals(styles.getBorderTopStyle()))
				|| (Styles.KEY_BORDER_BOTTOM_WIDTH == i && "none".equals(styles.getBorderBottomStyle()))
				|| (Styles.KEY_OUTLINE_WIDTH == i && "none".equals(styles.getOutlineStyle()))) {
			skip = true;

		} else if (Styles.KEY_TEXT_DECORATION_COLOR == i || Styles.KEY_TEXT_DECORATION_STYLE == i
				// Unused property
				|| Styles.KEY_NON_FOLDABLE_CHILD_NAME == i || Styles.KEY_FOLDABLE == i
				// Not supported property
				|| Styles.KEY_SHOW_PLACEHOLDER == i || Styles.KEY_COUNTER_INCREMENT == i
				// Shorthand property
				|| Styles.KEY_DISPLAY == i || Styles.KEY_IMPOSED_DISPLAY == i || Styles.KEY_FONT == i
				// Unused for the moment
				|| Styles.KEY_EMPTY_CELLS_BOOLEAN == i) {
			skip = true;
		} else if (Styles.KEY_DIRECT_WHITESPACE == i || Styles.KEY_STRING_SET == i
				|| Styles.KEY_BOOKMARK_LABEL == i || Styles.KEY_OXY_PDF_META_CUSTOM == i
		    || Styles.KEY_OXY_PDF_META_AUTHOR == i || Styles.KEY_OXY_PDF_META_TITLE == i
		    || Styles.KEY_OXY_PDF_META_DESCRIPTION == i || Styles.KEY_OXY_PDF_META_KEYWORDS == i
		    || Styles.KEY_OXY_PDF_META_KEYWORD == i
				) {
			skip = true;
		}

		return skip;
	}

	/**
	 * Adds an attribute for the specified property, using its compiled value and lexical unit.
	 * 
	 * @param element element to add the attributes to
	 * @param propertyIndex property index
	 * @param styles styles
	 */
	private void addStylingAttribute(AuthorElement element, int propertyIndex, Styles styles) {
		this.addStylingAttribute(element, propertyIndex, styles, styles.getProperty(propertyIndex),
				styles.getLexicalUnit(propertyIndex));
	}

	/**
	 * Adds an appropriate 'list-style-image' attribute, using the value of the 'list-style-image'
	 * property.
	 * 
	 * @param element The element to which the attributes should be added
	 * @param styles The styles for the supplied element
	 * @param index The Styles index (i.e. KEY_LIST_STYLE_IMAGE)
	 */
	private void addListStyleImageAttribute(AuthorElement element, Styles styles, int index) {
		// Only list-item elements get list-style-image; on any other element the property is
		// dropped.
		if ("list-item".equals(styles.getProperty(Styles.KEY_DISPLAY))) {
			URIContent uriContent = (URIContent) styles.getProperty(index);
			if (uriContent != null) {
				addStylingAttribute(element, index, styles);

				try {
					URL imageURL = uriContent.getCatalogExpandedURL();
					Rectangle imageSize = ImageFacade.getImageSizeForRasterImage(imageURL);
					if (imageSize != null) {
						element.setAttribute("css:extracted-list-style-image-width",
								attrValueBuilder.createAttribute(String.valueOf(imageSize.width)));
						element.setAttribute("css:extracted-list-style-image-height",
								attrValueBuilder.createAttribute(String.valueOf(imageSize.height)));
					}
				} catch (MalformedURLException e) {
					logger.error("Invalid URL specified for 'list-style-image': " + styles.getLexicalUnit(index));
				}
			}
		}
	}

	/**
	 * Adds an attribute for the specified property with the specified compiled value and lex unit.
	 * 
	 * @param element element to add the attributes to
	 * @param propertyIndex property index
	 * @param styles styles
	 * @param compiledValue compiled value
	 * @param lexicalUnit lex unit
	 */
	private void addStylingAttribute(AuthorElement element, int propertyIndex, Styles styles, Object compiledValue,
			LexicalUnit lexicalUnit) {

		String propertyName = hackPropertyName(propertyIndex, styles);

		// An 'inherit' lexical unit is replaced by the compiled value
		if (lexicalUnit != null && lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_INHERIT) {
			lexicalUnit = null;
		}

		// A value with no lexical unit, or with a function, attr() or url() anywhere in its chain,
		// is written from the compiled value. URIs become url('...') with the catalog-expanded
		// address, colors become hex, numbers go through the serializer, and anything else uses
		// String.valueOf.
		if (lexicalUnit == null || containsCSSFunction(lexicalUnit)) {
			if (compiledValue != null) {
				String value = null;
				if (compiledValue instanceof URIContent) {
					try {
						value = "url('" + ((URIContent) compiledValue).getCatalogExpandedURL().toExternalForm() + "')";
					} catch (MalformedURLException e) {
						// If the URL cannot be built, value stays null and String.valueOf of the
						// URIContent is written instead.
						logger.error("Invalid URL specified for '" + propertyName + "': " + lexicalUnit);
					}
				} else if (compiledValue instanceof Color) {
					value = Color.getHexColor((Color) compiledValue);
				} else if (compiledValue instanceof Number) {
					value = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(propertyName, compiledValue, false, true);
				}

				if (value == null) {
					value = String.valueOf(compiledValue);
				}

				// This name is replaced by the fallback list in SERIF_FALLBACK_FONTS_SERIES.
				if (propertyIndex == Styles.KEY_FONT_FAMILY && "DEFAULT_SERIF_FONT".equals(value)) {
					value = SERIF_FALLBACK_FONTS_SERIES;
				}

				element.setAttribute("css:" + propertyName, attrValueBuilder.createAttribute(value));
			}
		} else {
			String val;
			// For the chain Arial , serif, writing all units gives "Arial, serif"; otherwise only
			// "Arial" is written.
			if (!stylesheet.ownsAllLexicalUnits(propertyName)) {
				val = luToString(lexicalUnit, false);

			} else {
				val = luToString(lexicalUnit, true);
			}

			element.setAttribute("css:" + propertyName, attrValueBuilder.createAttribute(val));
		}
  }

	/**
	 * Returns the value in the specified lexical unit as a String. When requested, the following
	 * lexical units are also included.
	 */
	private String luToString(LexicalUnit lexicalUnit, boolean includeAllLexicalUnits) {
		StringBuilder sb = new StringBuilder();
		LexicalUnit p = lexicalUnit;
		while (p != null) {
			short luType = p.getLexicalUnitType();
			// String values are appended without quotes. A comma gets no space before it, and
			// every other following unit is preceded by one space. Units other than strings and
			// commas must be Flute LexicalUnitImpl because of the cast below.
			if (luType == LexicalUnit.SAC_STRING_VALUE) {
				sb.append(p.getStringValue());
			} else if (luType == LexicalUnit.SAC_OPERATOR_COMMA) {
				sb.append(",");
			} else { // It is something else
				sb.append(((LexicalUnitImpl) p).toStringNoNext());
			}

			if (!includeAllLexicalUnits) {
				break;
			}

			p = p.getNextLexicalUnit();
			if (p != null && p.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
				sb.append(" ");
			}
		}

		return sb.toString();
	}

	/**
	 * Hacks the property name which will be used when building the attribute. Some attributes should
	 * be overridden to their CSS values. The property index is required in order to handle horizontal
	 * attributes for the RTL docs. Some attributes that the layout engine does not use (-ad-*) or
	 * that do not map to CSS (link-url) are also hacked.
	 * 
	 * @param propertyIndex property index
	 * @param styles styles
	 * @return the property name
	 */
	private String hackPropertyName(int propertyIndex, Styles styles) {
		String propertyName = Styles.getPropertyName(propertyIndex);

		// link-url becomes link, and a leading dash is stripped, so -ad-x becomes ad-x. Only
		// otherwise, with RTL adaptation on and direction rtl, are -left and -right swapped, so
		// margin-left is written as margin-right. The first matching branch wins, so a dashed name
		// is never swapped.
		if ("link-url".equals(propertyName)) {
			// Special case: We generate a CSS property "link" from the proprietary
			// "link-url"
			propertyName = "link";

		} else if (propertyName.startsWith("-")) {
			// Property name prefixed with dash; normally internal property, but
			// might end up by mistake in the stylesheet.
			propertyName = propertyName.substring(1);

		} else if (isAdaptingMarginsBordersPaddingForRTL) {
			if ("rtl" == styles.getDirection()) {
				if (propertyName.contains("-left")) {
					propertyName = propertyName.replace("-left", "-right");
				} else if (propertyName.contains("-right")) {
					propertyName = propertyName.replace("-right", "-left");
				}
			}
		}

		return propertyName;
	}

	/**
	 * Check if the CSS property value contains a CSS function.
	 * 
	 * @param lexicalUnit the property lexical unit.
	 * 
	 * @return true if a css function was found.
	 */
	private boolean containsCSSFunction(LexicalUnit lexicalUnit) {
		boolean containsCSSFunction = false;
		// One function, attr() or url() anywhere in the chain is enough. For example, "1px solid
		// attr(c)" is then written from its compiled value.
		for (LexicalUnit p = lexicalUnit; p != null; p = p.getNextLexicalUnit()) {
			short lexicalUnitType = p.getLexicalUnitType();
			if (lexicalUnitType == LexicalUnit.SAC_FUNCTION || lexicalUnitType == LexicalUnit.SAC_ATTR
					|| lexicalUnitType == LexicalUnit.SAC_URI) {
				containsCSSFunction = true;
				break;
			}
		}

		return containsCSSFunction;
	}

	@Override
	public List<PageRule> getPageRules() {
		// Null until process has run; each call to process replaces it.
		return pageRules;
	}

	@Override
	public List<FontLoadInfo> getFontFaces() {
		return fontFaces;
	}

	/**
	 * @return the stylesheet facade
	 */
	public StyleSheetFacade getStyleSheetFacade() {
		return stylesheet;
	}

}
