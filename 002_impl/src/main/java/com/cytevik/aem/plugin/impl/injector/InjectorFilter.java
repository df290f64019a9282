/*
 * A Sling request filter injects a rendered script fragment into page output when the universal
 * editor integration is enabled and the request carries the configured selector. Matching requests
 * have their downstream output captured in a string wrapper. The fragment is inserted in front of
 * the first match of the configured target, and the result is written to the real response. The
 * fragment comes from rendering the configured script once, is accepted only if it contains the
 * marker, and is then cached in injectDelta. The same selector drives cleanup, the
 * InjectorPathCleanup service, which strips it from paths.
 */
package com.cytevik.aem.plugin.impl.injector;

import com.day.cq.commons.feed.StringResponseWrapper;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;

import java.io.IOException;
import java.util.regex.Matcher;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script injector filter
 */
@Component(
    service = { Filter.class, InjectorPathCleanup.class },
    property = {
        "service.description=" + "Script injector filter", //NON-NLS
        "sling.filter.scope=" + "REQUEST", //NON-NLS
        Constants.SERVICE_RANKING + ":Integer=-1000",
    })
@Designate(ocd = InjectorFilter.Config.class)
public class InjectorFilter implements Filter, InjectorPathCleanup {

    private static final Logger LOGGER = LoggerFactory.getLogger(InjectorFilter.class);

    // The rendered script must contain this exact comment to be accepted as a valid delta, and the
    // comment is removed before the delta is injected.
    private static final String MARKER = "<!-- Cytevik Universal Editor renderer utility -->"; //NON-NLS

    /**
     * {@link InjectorFilter} config interface
     */
    @ObjectClassDefinition(
        name = "Cytevik :: AEM Plugin :: Cytevik Universal Editor Script Injector"
    )
    public @interface Config {

        /**
         * Selector to trigger script injection
         *
         * @return selector
         */
        @AttributeDefinition(
            name = "Selector",
            description = "Selector to trigger script injection (default: SI)",
            type = AttributeType.STRING
        )
        String selector() default "SI";

        /**
         * Script to inject
         *
         * @return script
         */
        @AttributeDefinition(
            name = "Script",
            description = "Script to inject (default: '" + "/apps/cytevik/plugin/ui/components/universal-editor/render.html'" + ")",
            type = AttributeType.STRING
        )
        String script() default "/apps/cytevik/plugin/ui/components/universal-editor/render.html";

        /**
         * Target, to inject scripts just before it
         *
         * @return target
         */
        @AttributeDefinition(
            name = "Target",
            description = "Target, to inject scripts just before it (default: '</head>')",
            type = AttributeType.STRING
        )
        String target() default "</head>";

    }

    // Blank means no valid delta has been produced yet, so getDelta keeps calling generateDelta
    // until rendering yields marker-checked content.
    protected String injectDelta = StringUtils.EMPTY;

    protected Config config;

    @Reference
    protected ResourceRenderer renderer;

    @Reference
    protected CytevikService cytevikService;

    @Activate
    public void activate(final Config config) {
        this.config = config;
    }

    // An empty render result throws a RuntimeException that propagates out of getDelta and
    // doFilter, while content without the marker yields an empty string.
    protected String generateDelta() {
        final String delta = renderer
            .getRawRenderedResource(config.script())
            .orElseThrow(() -> new RuntimeException("Empty rendered delta")); //NON-NLS

        if (delta.contains(MARKER)) {
            LOGGER.debug("Delta generated: '{}'", delta); //NON-NLS

            return delta.replace(MARKER, StringUtils.EMPTY);
        } else {
            LOGGER.debug("Delta validation failed: '{}'", delta); //NON-NLS

            return StringUtils.EMPTY;
        }
    }

    protected String getDelta() {
        if (StringUtils.isNotBlank(injectDelta)) {
            return injectDelta;
        } else {
            // Only a non-blank result is effectively cached, because the blank check in getDelta
            // triggers regeneration on the next request after a failed validation.
            return injectDelta = generateDelta();
        }
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException {

        // isUniversalEditorEnabled is queried on every request, so toggling the integration
        // applies without reactivating the filter.
        LOGGER.debug("Integration enabled: '{}'", cytevikService.isUniversalEditorEnabled()); //NON-NLS

        if (request instanceof SlingHttpServletRequest && response instanceof SlingHttpServletResponse && cytevikService
            .isUniversalEditorEnabled()) {
            final SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest)request;
            final SlingHttpServletResponse slingHttpServletResponse = (SlingHttpServletResponse)response;

            final String[] selectors = slingHttpServletRequest.getRequestPathInfo().getSelectors();

            // Selectors must match exactly; for example, /content/page.SI.html has selectors
            // ["SI"] and is processed, while page.si.html is not.
            if (ArrayUtils.contains(selectors, config.selector())) {
                LOGGER.trace("Selector spotted, processing"); //NON-NLS

                // Buffering the downstream output is what allows the whole body to be rewritten
                // before anything reaches the client.
                final StringResponseWrapper interceptor = new StringResponseWrapper(slingHttpServletResponse);
                chain.doFilter(request, interceptor);

                // replaceFirst treats config.target() as a regular expression, and
                // quoteReplacement keeps '$' or '\' in the delta literal. If the target does not
                // occur, the buffered body is written unchanged.
                response
                    .getWriter()
                    .write(interceptor
                        .getString()
                        .replaceFirst(
                            config.target(),
                            Matcher.quoteReplacement(getDelta() + config.target())
                        ));

                LOGGER.trace("Injection finished"); //NON-NLS
            } else {
                // Requests without the selector pass through untouched, with no buffering.
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }

    }

    @Override
    public String cleanup(final String path) {
        return path.replaceAll("\\." + config.selector() + "\\.", ".");
    }

    // The filter lifecycle methods do nothing, because all setup happens in activate.
    @Override
    public void init(final FilterConfig filterConfig) {}

    @Override
    public void destroy() {}

}
