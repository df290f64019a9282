/*
 * Obtains an authentication token for this installation: getTokenUrl formats the token endpoint
 * with a CMS identifier built from the platform's product short name and version, and
 * retrieveToken sends a GET through the injected HttpJsonClient and binds the JSON body to
 * TokenResult. Both injected services must be bound before any public method is called.
 */
package com.cytevik.aem.plugin.impl.token;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = CytevikTokenRetriever.class)
public class CytevikTokenRetriever {
  static final String TOKEN_URL = "https://my2.cytevik.com/auth/token?cms=%s";

  private static final Logger LOG = LoggerFactory.getLogger(CytevikTokenRetriever.class);
  @Reference
  private ProductInfoProvider productInfoProvider;
  @Reference
  private HttpJsonClient httpJsonClient;

  /**
   * Delegates with an empty header map, so no caller headers are added to the request.
   */
  public String retrieveToken(int connectTimeout, int socketTimeout) throws IOException {
    return retrieveToken(Collections.emptyMap(), connectTimeout, socketTimeout);
  }

  public String getTokenUrl() {
    return String.format(TOKEN_URL, getCMSIdentifier());
  }

  public String getCMSIdentifier() {
    ProductInfo productInfo = this.productInfoProvider.getProductInfo();
    // Joins short name and version with a hyphen, so a short name X and version 1.0 give X-1.0.
    String cmsIdentifier = productInfo.getShortName() + "-" + productInfo.getVersion().toString();
    LOG.debug("Built CMS identifier '{}'", cmsIdentifier);
    return cmsIdentifier;
  }

  public String retrieveToken(Map<String, String> additionalHttpHeaders, int connectTimeout, int socketTimeout) throws IOException {
    String requestUrl = getTokenUrl();
    LOG.debug("Retrieving token with Url='{}'", requestUrl);
    try {
      // Gson leaves token null when the body has no token member, and that null is returned as is.
      TokenResult tokenResult = httpJsonClient.getResponse(new URI(requestUrl), additionalHttpHeaders, TokenResult.class, connectTimeout, socketTimeout);
      LOG.debug("Called Url='{}', got token", requestUrl);
      return tokenResult.getToken();
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }


  static class TokenResult {
    private String token;

    String getToken() {
      return token;
    }
  }
}
