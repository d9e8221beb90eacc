/*
 * Stand-in for the Jira host program. It does the host's part for this plugin and no more: it
 * exports stand-in services over a data file, loads the plugin's Spring context, reads the plugin
 * descriptor, and serves the plugin's servlets and REST resources on an embedded Jetty bound to
 * localhost. Sign-in is a stand-in too: the username of an HTTP Basic header, with no password check.
 */
package standin.host;

import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.jakarta.rs.json.JacksonJsonProvider;

public final class StandInJira implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(StandInJira.class);
    private static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final String SPRING_CONTEXTS = "classpath*:META-INF/spring/*.xml";

    private final Server server;
    private final ClassPathXmlApplicationContext plugin;
    private final LoggingEventPublisher events;

    private StandInJira(Server server, ClassPathXmlApplicationContext plugin, LoggingEventPublisher events) {
        this.server = server;
        this.plugin = plugin;
        this.events = events;
    }

    /** Arguments: the data file, then optionally the HTTP port (default 2990) and the Jira home folder. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: StandInJira <data.json> [port] [jira-home]");
            System.exit(2);
        }
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 2990;
        final File home = new File(args.length > 2 ? args[2] : "target/jira-home");
        final StandInJira jira = start(HostData.read(new File(args[0]).toPath()), port, home);
        LOG.info("Stand-in Jira serves the plugin at {}", jira.baseUrl());
        jira.server.join();
    }

    /** Starts the host with the plugin on the class path; port 0 takes a free port. */
    public static StandInJira start(HostData data, int port, File home) throws Exception {
        final Element descriptor = readDescriptor();
        final StandInUsers users = new StandInUsers(data.users());
        final LoggingEventPublisher events = new LoggingEventPublisher();
        exportServices(data, users, events, home, i18nTexts(descriptor));

        // The plugin's Spring files load into one plain context on the host's own class path,
        // where Jira would start them inside the plugin's OSGi bundle with its own class loader.
        final ClassPathXmlApplicationContext plugin = new ClassPathXmlApplicationContext(SPRING_CONTEXTS);
        final AutowireCapableBeanFactory beans = plugin.getAutowireCapableBeanFactory();
        final ServletContextHandler context = new ServletContextHandler("/");
        context.addFilter(new FilterHolder(signIn(users)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element module : children(descriptor, "servlet")) {
            final Servlet servlet = (Servlet) beans.createBean(Class.forName(module.getAttribute("class")));
            for (Element pattern : children(module, "url-pattern")) {
                context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element module : children(descriptor, "rest")) {
            final ResourceConfig resources = new ResourceConfig()
                    .register(new JacksonJsonProvider(JsonMapper.builder()
                            .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                            .build()))
                    .register(systemAdminOnly(users));
            for (Element restPackage : children(module, "package")) {
                for (Class<?> resource : resourceClasses(restPackage.getTextContent().trim())) {
                    resources.register(beans.createBean(resource));
                }
            }
            // Only the module's declared version is mapped, so a call that puts latest in place of
            // the version number finds nothing here, where Jira serves the same resources under
            // both.
            final String path = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(new ServletContainer(resources)), path);
        }

        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        return new StandInJira(server, plugin, events);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public LoggingEventPublisher events() {
        return events;
    }

    @Override
    public void close() throws Exception {
        server.stop();
        plugin.close();
    }

    private static void exportServices(HostData data, StandInUsers users, EventPublisher events, File home,
            Properties texts) throws Exception {
        final List<Project> active = data.projects().stream().filter(p -> !p.archived()).map(Project.class::cast).toList();
        final List<Project> archived = data.projects().stream().filter(HostData.ProjectData::archived).map(Project.class::cast).toList();
        HostServices.register(ProjectManager.class, new ProjectManager() {
            @Override
            public List<Project> getProjects() {
                return active;
            }

            @Override
            public List<Project> getArchivedProjects() {
                return archived;
            }

            @Override
            public Collection<ProjectCategory> getAllProjectCategories() {
                return List.copyOf(data.categories());
            }
        });
        HostServices.register(com.atlassian.jira.user.util.UserManager.class, users);
        HostServices.register(com.atlassian.sal.api.user.UserManager.class, users.salUserManager());
        HostServices.register(JiraAuthenticationContext.class, users.authenticationContext());
        HostServices.register(CustomFieldManager.class, data::customFields);
        HostServices.register(WorkflowSchemeManager.class, project -> workflowScheme(scheme(project, "workflow")));
        HostServices.register(IssueTypeSchemeManager.class, project -> idOrNull(scheme(project, "issueType")));
        HostServices.register(PrioritySchemeManager.class, project -> idOrNull(scheme(project, "priority")));
        HostServices.register(IssueSecuritySchemeManager.class, project -> scheme(project, "security"));
        HostServices.register(FieldLayoutManager.class, project -> {
            final Long id = scheme(project, "fieldConfiguration");
            return id == null ? null : () -> id;
        });
        HostServices.register(PermissionSchemeManager.class, project -> scheme(project, "permission"));
        HostServices.register(ApplicationProperties.class, new InMemoryApplicationProperties());
        HostServices.register(JiraHome.class, new FolderJiraHome(home));
        HostServices.register(OfBizDelegator.class, new StandInOfBizDelegator(data.entities()));
        HostServices.register(DatabaseAccessor.class, new StandInDatabase(data.automationRules()));
        HostServices.register(SearchService.class, new StandInSearchService(data.projects()));
        HostServices.register(RapidViewService.class, new StandInRapidViewService(data.boards()));
        HostServices.register(JiraThreadLocalUtil.class, new JiraThreadLocalUtil() {
            @Override
            public void preCall() {
                // The stand-in keeps no per-thread state besides the signed-in user.
            }

            @Override
            public void postCall(Logger log) {
                // Nothing to clear.
            }
        });
        HostServices.register(CacheManager.class, new StandInCacheManager());
        HostServices.register(I18nResolver.class, new StandInI18nResolver(texts));
        HostServices.register(TemplateRenderer.class, new VelocityTemplateRenderer());
        HostServices.register(WebResourceManager.class, new WebResourceManager() {});
        HostServices.register(EventPublisher.class, events);
    }

    private static Long scheme(Project project, String type) {
        return ((HostData.ProjectData) project).schemes().get(type);
    }

    private static FieldConfigScheme idOrNull(Long id) {
        return id == null ? null : () -> id;
    }

    private static AssignableWorkflowScheme workflowScheme(Long id) {
        return new AssignableWorkflowScheme() {
            @Override
            public Long getId() {
                return id;
            }

            @Override
            public boolean isDefault() {
                return id == null;
            }
        };
    }

    /** Reads the Basic header's username as the signed-in user for the rest of the request. */
    private static Filter signIn(StandInUsers users) {
        return (request, response, chain) -> {
            final String header = ((HttpServletRequest) request).getHeader("Authorization");
            // A header that is not Basic, or one naming an unknown username, leaves the request
            // anonymous and lets it through, where Jira answers bad Basic credentials with 401.
            final HostData.User user = header == null || !header.startsWith("Basic ") ? null
                    : users.byUsername(new String(Base64.getDecoder().decode(header.substring(6).trim()),
                            StandardCharsets.UTF_8).split(":", 2)[0]).orElse(null);
            final HttpServletRequest signedIn = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getRemoteUser() {
                    return user == null ? null : user.username();
                }
            };
            users.runAs(user, () -> chain.doFilter(signedIn, response));
        };
    }

    /** 401 for an anonymous call and 403 for a user who is not a system administrator. */
    private static DynamicFeature systemAdminOnly(StandInUsers users) {
        final ContainerRequestFilter check = request -> {
            final HostData.User user = users.getLoggedInUser();
            if (user == null || !user.systemAdmin()) {
                request.abortWith(Response.status(user == null ? Response.Status.UNAUTHORIZED : Response.Status.FORBIDDEN).build());
            }
        };
        return (resourceInfo, context) -> {
            if (resourceInfo.getResourceClass().isAnnotationPresent(SystemAdminOnly.class)
                    || resourceInfo.getResourceMethod().isAnnotationPresent(SystemAdminOnly.class)) {
                context.register(check, Priorities.AUTHORIZATION);
            }
        };
    }

    private static List<Class<?>> resourceClasses(String restPackage) throws ClassNotFoundException {
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        final List<Class<?>> classes = new ArrayList<>();
        for (var candidate : scanner.findCandidateComponents(restPackage)) {
            // The scan reaches subpackages; a REST module lists each package it serves.
            final Class<?> type = Class.forName(candidate.getBeanClassName());
            if (type.getPackageName().equals(restPackage)) {
                classes.add(type);
            }
        }
        return classes;
    }

    private static Element readDescriptor() throws Exception {
        final URL url = Thread.currentThread().getContextClassLoader().getResource(DESCRIPTOR);
        if (url == null) {
            throw new IllegalStateException("No " + DESCRIPTOR + " on the class path");
        }
        try (InputStream in = url.openStream()) {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        }
    }

    /** The texts of the descriptor's i18n resources; a location names a properties file with dots for slashes. */
    private static Properties i18nTexts(Element descriptor) throws Exception {
        final Properties texts = new Properties();
        for (Element resource : children(descriptor, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                // Only the base properties file is read, so every request gets these texts
                // whatever its locale, where Jira would also use a file for the user's language.
                final String file = resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        throw new IllegalStateException("Missing i18n resource " + file);
                    }
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        return texts;
    }

    private static List<Element> children(Element parent, String name) {
        final List<Element> children = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element element && element.getTagName().equals(name)) {
                children.add(element);
            }
        }
        return children;
    }
}
