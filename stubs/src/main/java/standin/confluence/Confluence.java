// Stand-in for Confluence, the host that loads the plug-in (not the real host): it builds the plug-in's components,
// the macros that atlassian-plugin.xml names and the REST resource, hands them the host's services, and serves
// them on localhost: the REST resource under /rest/<path>/<version>/, and GET /pages/{pageId}/{macro-name}.
package standin.confluence;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Exchanges;

public class Confluence {
    /** The web resources that the plug-in required, in order. */
    public final List<String> requiredResources = new CopyOnWriteArrayList<>();
    /** Who may view or edit a page: here no page is restricted, so anyone may; a test may set its own. */
    public volatile PermissionManager permissions = (user, permission, target) -> true;
    private final Map<String, Macro> macros = new HashMap<>();
    private final Map<Long, Page> pages = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Space> spaces = Collections.synchronizedMap(new HashMap<>());
    private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    private final DefaultResourceConfig restResources = new DefaultResourceConfig();
    private final String restPath;
    private HttpServer server;

    /** jiraUrl: the Jira address of the one application link, or empty for none; linkedSpaces: the spaces linked to it. */
    public Confluence(String jiraUrl, Collection<String> linkedSpaces, PluginLicenseManager licenseManager) throws Exception {
        ApplicationLink link = jiraUrl == null || jiraUrl.isEmpty() ? null : new JiraLink(jiraUrl);
        EntityLink projectLink = () -> link;
        RequiredResources resources = new RequiredResources() {
            public RequiredResources requireWebResource(String key) {
                requiredResources.add(key);
                return this;
            }
        };
        spring.registerBean(ApplicationLinkService.class, () -> new ApplicationLinkService() {
            // The type is ignored: the one link, or null, comes back whatever application type is
            // asked for.
            public ApplicationLink getPrimaryApplicationLink(Class<?> type) {
                return link;
            }

            public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
                return link == null ? List.of() : List.of(link);
            }
        });
        // The link type is ignored; a space gets the project link only when a Jira address was
        // given and its key is among linkedSpaces.
        spring.registerBean(EntityLinkService.class, () -> (space, type) ->
                link != null && linkedSpaces.contains(((Space) space).getKey()) ? projectLink : null);
        // Any key gives a space, made on first use and named "Space KEY", where Confluence's
        // SpaceManager gives null for a key with no space.
        spring.registerBean(SpaceManager.class, () -> key -> spaces.computeIfAbsent(key, k -> new Space(k, "Space " + k)));
        spring.registerBean(PageManager.class, () -> pages::get);
        spring.registerBean(PermissionManager.class, () -> (user, permission, target) -> permissions.hasPermission(user, permission, target));
        spring.registerBean(XhtmlContent.class, WikiRenderer::new);
        // Required web resources are only recorded in requiredResources; nothing is added to any
        // page.
        spring.registerBean(PageBuilderService.class, () -> () -> () -> resources);
        spring.registerBean(PluginLicenseManager.class, () -> licenseManager);
        spring.scan("de.gardelia");
        spring.refresh();

        AutowireCapableBeanFactory factory = spring.getAutowireCapableBeanFactory();
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml"));
        NodeList macroModules = descriptor.getElementsByTagName("xhtml-macro");
        for (int i = 0; i < macroModules.getLength(); i++) {
            Element module = (Element) macroModules.item(i);
            macros.put(module.getAttribute("name"), (Macro) factory.autowire(
                    Class.forName(module.getAttribute("class")), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        }
        restResources.getFeatures().put(DefaultResourceConfig.FEATURE_DISABLE_WADL, true);
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/";
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (BeanDefinition resource : scanner.findCandidateComponents(
                rest.getElementsByTagName("package").item(0).getTextContent().trim())) {
            restResources.getSingletons().add(factory.autowire(
                    Class.forName(resource.getBeanClassName()), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        }
    }

    /** Serves the REST resource and the pages on the port (0: a free one) and gives the port. */
    public int start(int port) throws IOException {
        server = HttpServerFactory.create("http://localhost:" + port + restPath, restResources);
        server.createContext("/pages/", this::runMacro);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        spring.close();
    }

    /** The plug-in's component of that type, as the host built it. */
    public <T> T component(Class<T> type) {
        return spring.getBean(type);
    }

    /** GET /pages/{pageId}/{macro-name}?spaceKey=KEY&<macro parameters>[&body=...]: the macro's HTML on that page. */
    private void runMacro(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> params = Exchanges.query(exchange);
        String body = params.remove("body");
        String spaceKey = params.remove("spaceKey");
        Macro macro = path.length == 4 ? macros.get(path[3]) : null;
        int status = 200;
        String html;
        if (macro == null) {
            status = 404;
            html = "No such macro";
        } else {
            try {
                // A page id seen for the first time makes a page in that request's spaceKey space;
                // later requests for that id keep that space and ignore their own spaceKey.
                Page page = pages.computeIfAbsent(Long.parseLong(path[2]), id -> {
                    Page newPage = new Page();
                    newPage.setSpace(spring.getBean(SpaceManager.class).getSpace(spaceKey));
                    return newPage;
                });
                html = macro.execute(params, body == null ? "" : body, new DefaultConversionContext(page.toPageContext()));
            } catch (Exception e) {
                status = 500;
                html = e.toString();
            }
        }
        Exchanges.answer(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Settings: [port [Jira address [linked space keys, comma-separated]]]; this stand-in is never licensed. */
    public static void main(String[] args) throws Exception {
        Confluence confluence = new Confluence(args.length > 1 ? args[1] : "http://localhost:8091",
                Arrays.asList((args.length > 2 ? args[2] : "DEMO").split(",")), Option::none);
        int port = confluence.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Confluence stand-in on http://localhost:" + port + "/");
    }
}
