/*
 * Reports, for every user found under /home/users, whether each configured path can be resolved
 * with that user's rights. execute first logs every configured path with a one-based reference
 * number. It then lists user IDs through an administrative resolver and opens a resolver
 * impersonating each user. checkPermissions resolves every path through that resolver and reduces
 * the outcome to one OK or WARN entry per user, naming failed paths only by their reference
 * numbers. A failure for one user adds a CRITICAL entry and the loop moves on, while a failure
 * listing the users ends the run with one fatal CRITICAL entry.
 */
package com.cytevik.aem.plugin.impl.healthcheck;

import com.adobe.granite.security.user.UserManagementService;
import com.cytevik.aem.plugin.impl.healthcheck.core.HealthCheck;
import com.cytevik.aem.plugin.impl.healthcheck.core.Result;
import com.cytevik.aem.plugin.impl.healthcheck.core.ResultLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@Component(service = HealthCheck.class, immediate = true)
@Designate(ocd = UserPermissionsHealthCheck.Config.class)
public class UserPermissionsHealthCheck implements HealthCheck {

    /**
     * Health check configuration
     */
    @ObjectClassDefinition(name = "Cytevik :: AEM Plugin :: Health Check :: Permissions")
    public @interface Config {
        /**
         * Paths to check read permissions
         *
         * @return paths to check read permissions
         */
        @AttributeDefinition(
            name = "Paths",
            description = "Paths to check read permissions",
            type = AttributeType.STRING,
            cardinality = Integer.MAX_VALUE
        )
        String[] paths() default {
            "/conf/global/settings/cytevik",
            "/apps/wcm/core/content/editor/jcr:content/content/items/content/content/items/siteimprovecontentcheckresult",
            "/apps/wcm/core/content/editor/jcr:content/content/items/content/header/items/headerbar/items/toggleContentCheck",
            "/apps/wcm/core/content/editor/jcr:content/content/items/content/header/items/headerbar/items/cytevikPlugin",
            "/apps/cq/experience-fragments/content/editor/jcr:content/content/items/content/content/items/siteimprovecontentcheckresult",
            "/apps/cq/experience-fragments/content/editor/jcr:content/content/items/content/header/items/headerbar/items/toggleContentCheck",
            "/apps/cq/experience-fragments/content/editor/jcr:content/content/items/content/header/items/headerbar/items/cytevikPlugin",
            "/apps/cytevik/plugin/ui/workflow",
        };
    }

    /**
     * Set by activate and read on every execute and checkPermissions call, so a changed
     * configuration takes effect on the next run without further state.
     */
    protected Config config;

    @Reference
    protected ResourceResolverFactory resourceResolverFactory;

    @Reference
    protected UserManagementService userManagementService;

    @Activate
    protected void activate(final Config config) {
        this.config = config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result execute() {
        final ResultLog result = new ResultLog();

        // Numbers are one-based and match the indexes checkPermissions reports, so with the
        // default eight paths the references run 'id: 1' to 'id: 8'.
        for (int index = 0; index < config.paths().length; index++) {
            result.add(new ResultLog.Entry(Result.Status.INFO, String.format("Reference: id: '%d', path: '%s'", index + 1, config.paths()[index]))); //NON-NLS
        }

        try {
            for (final String user : getUsers()) {
                final Map<String, Object> authenticationInfo = new HashMap<>();
                authenticationInfo.put(ResourceResolverFactory.USER_IMPERSONATION, user);
                // The administrative resolver with USER_IMPERSONATION acts with the named user's
                // permissions, and try-with-resources closes it before the next user is checked.
                try (final ResourceResolver resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(authenticationInfo)) {
                    checkPermissions(resourceResolver)
                        .forEach(result::add);
                } catch (final Exception exception) {
                    result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Can't check permissions for user '%s' - '%s'", user, exception.getMessage()))); //NON-NLS
                }
            }
        } catch (final Exception exception) {
            result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Fatal check error: '%s'", exception.getMessage()))); //NON-NLS
        }

        return new Result(result);
    }

    protected List<ResultLog.Entry> checkPermissions(final ResourceResolver resourceResolver) {
        final List<String> errors = new ArrayList<>();

        for (int index = 0; index < config.paths().length; index++) {
            final String path = config.paths()[index];
            // Sling returns a NonExistingResource when nothing is found at a path, so a path the
            // impersonated user cannot read is reported the same way as a path that does not
            // exist.
            if (resourceResolver.resolve(path) instanceof NonExistingResource) {
                errors.add(String.valueOf(index + 1));
            }
        }

        final List<ResultLog.Entry> entries = new ArrayList<>();
        // Exactly one entry is produced per user; for example, if paths 2 and 5 fail, errors holds
        // "2" and "5" and the WARN message ends with "[2, 5]".
        if (errors.isEmpty()) {
            entries.add(new ResultLog.Entry(Result.Status.OK, String.format("User '%s' has appropriate Cytevik permissions", resourceResolver.getUserID()))); //NON-NLS
        } else {
            entries.add(new ResultLog.Entry(Result.Status.WARN, String.format("User '%s' have no permission to access [%s]", resourceResolver.getUserID(), StringUtils.join(errors, ", ")))); //NON-NLS
        }

        return entries;
    }

    protected List<String> getUsers() throws Exception {
        // Passing null authentication info opens a plain administrative session, which is needed
        // to query every user node.
        try (final ResourceResolver resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null)) {
            final List<String> names = new ArrayList<>();
            // The JCR-SQL2 query keeps only nodes typed rep:User below /home/users, and a row
            // without an authorizableId yields an empty string instead of null.
            resourceResolver
                .queryResources("select * from [rep:User] where isdescendantnode([/home/users]) and [jcr:primaryType]='rep:User'", //NON-NLS
                    "JCR-SQL2") //NON-NLS
                .forEachRemaining(res -> names.add(String.valueOf(res.getOrDefault("rep:User.rep:authorizableId", ""))));
            // The list is fully built before the resolver closes, so callers never iterate over a
            // closed session.
            return names;
        }
    }

}
