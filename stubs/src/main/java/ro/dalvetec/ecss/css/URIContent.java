/* Stand-in for the outside CSS engine: a URI item of generated content, also the computed value of url() properties. */
package ro.dalvetec.ecss.css;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.catalog.CatalogResolver;

import ro.dalvetec.ecss.css.csstopdf.facade.CatalogResolverFacade;

/**
 * A URI, relative to a base.
 */
public class URIContent extends StaticContent {
  /**
   * The base system ID, may be <code>null</code>.
   */
  private final String baseSystemId;
  /**
   * The URI as written.
   */
  private final String uri;

  /**
   * Constructor.
   * 
   * @param baseSystemId The base system ID, may be <code>null</code>.
   * @param uri The URI as written.
   */
  public URIContent(String baseSystemId, String uri) {
    super(1);
    this.baseSystemId = baseSystemId;
    this.uri = uri;
  }

  /**
   * @return The URI resolved against the base, then mapped through the XML catalogs.
   * @throws MalformedURLException When it is no URL.
   */
  public URL getCatalogExpandedURL() throws MalformedURLException {
    String resolved = uri;
    try {
      if (baseSystemId != null) {
        resolved = new URL(new URL(baseSystemId), uri).toExternalForm();
      }
    } catch (MalformedURLException e) {
      // The base is no URL: the URI stays as written.
    }
    CatalogResolver resolver = CatalogResolverFacade.getResolver();
    if (resolver != null) {
      try {
        javax.xml.transform.Source mapped = resolver.resolve(resolved, null);
        if (mapped != null && mapped.getSystemId() != null) {
          resolved = mapped.getSystemId();
        }
      } catch (RuntimeException e) {
        // Not in the catalogs.
      }
    }
    try {
      return new URI(resolved).toURL();
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new URL(resolved);
    }
  }

  @Override
  public String toString() {
    return "url(" + uri + ") base " + baseSystemId;
  }
}
