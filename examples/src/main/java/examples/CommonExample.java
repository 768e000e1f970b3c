/*
 * Runs four scenarios in sequence against in-process components. First it wires a flavour service
 * to licence-change events and publishes a start-up licence, the start event and a later licence,
 * printing the flavour and plug-in states after each. Next it creates the mail servers named on
 * the command line and runs the unicorn config maintainer's onStart. Then it runs a callback
 * through the sysadmin impersonator with alice as caller, and finally it starts a maintainer and
 * publishes an import-finished event. Later steps reuse the event publisher and ThemeProperties
 * created earlier.
 */
package examples;

import com.atlassian.config.lifecycle.events.ApplicationStartedEvent;
import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.confluence.jmx.JmxSMTPMailServer;
import com.atlassian.confluence.mail.ConfluencePopMailServer;
import com.atlassian.confluence.setup.settings.ConfluenceFlavour;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.MailConstants;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.PopMailServer;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.event.LicenseChangedEvent;
import com.atlassian.ondemand.internal.api.license.LicenseManager;
import com.atlassian.ondemand.internal.api.license.OnDemandLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.studio.confluence.common.auth.ConfluenceSysadminAdministratorImpersonator;
import com.atlassian.studio.confluence.common.event.ConfluenceFlavourChangedEvent;
import com.atlassian.studio.confluence.common.lifecycle.ConfluenceMaintainerTemplate;
import com.atlassian.studio.confluence.common.lifecycle.ConfluenceUnicornConfigMaintainer;
import com.atlassian.studio.confluence.common.listener.LicenseChangeConfluenceFlavourListener;
import com.atlassian.studio.confluence.common.services.ConfluenceFlavourServiceImpl;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.studio.host.common.initialdata.InitialDataServiceImpl;

import java.io.File;

/**
 * The wiki host's part for the common plug-in: flavour from the licence, mail servers, run-as-sysadmin, maintainer.
 * Arguments: studio-home licence-before-start later-licence [smtp:host:port:from[:prefix] | pop:host:port:to ...]
 * A licence is comma-separated products (CONFLUENCE, CROWD, JIRA, FISHEYE, CRUCIBLE, BAMBOO), "-" before a product
 * marking its licence disabled, "none" for no product.
 */
public class CommonExample {
    /**
     * Registered on the publisher so that each flavour-changed event is printed as it is
     * published.
     */
    public static class PublishedEvents {
        @EventListener
        public void onFlavourChanged(ConfluenceFlavourChangedEvent event) {
            System.out.println("  published: " + event);
        }
    }

    /** A plug-in's maintainer, written as a plug-in using the template would. */
    public static class ReportingMaintainer extends ConfluenceMaintainerTemplate {
        /**
         * Counts maintain() calls so the output shows how often each trigger ran it.
         */
        private int runs;

        public ReportingMaintainer(EventPublisher eventPublisher) {
            super(eventPublisher);
        }

        @Override
        public void maintain() {
            // Pre-increment, so the first run prints 1.
            System.out.println("  maintain() run " + ++runs);
        }

        /**
         * Overridden empty, so stopping does nothing.
         */
        @Override
        public void onStop() {
        }
    }

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments, the program prints the usage line and exits with status
        // 2.
        if (args.length < 3) {
            System.err.println("usage: studio-home licence-before-start later-licence [smtp:host:port:from[:prefix] | pop:host:port:to ...]");
            System.exit(2);
        }
        // studio.home is set to the absolute path of the first argument before any component is
        // created.
        System.setProperty("studio.home", new File(args[0]).getAbsolutePath());

        // Flavour from the licence.
        EventPublisher eventPublisher = new EventPublisher();
        PluginController pluginController = new PluginController();
        LicenseManager licenseManager = new LicenseManager();
        ConfluenceFlavourServiceImpl flavourService =
                new ConfluenceFlavourServiceImpl(new PluginAccessor(pluginController), pluginController, eventPublisher);
        // The licence listener is registered before the first publish, so it already sees the
        // start-up licence.
        eventPublisher.register(new LicenseChangeConfluenceFlavourListener(flavourService, licenseManager));
        eventPublisher.register(new PublishedEvents());

        OnDemandLicense first = licence(args[1]);
        // The licence is stored in the manager before its event is published, so a listener
        // reading the manager sees the new one.
        licenseManager.setOnDemandLicense(first);
        System.out.println("licence read during start-up: " + first);
        eventPublisher.publish(new LicenseChangedEvent(first));
        printFlavour(pluginController);
        System.out.println("application started");
        // Publishing the start event between the two licences shows whether start-up alone changes
        // the flavour.
        eventPublisher.publish(new ApplicationStartedEvent(CommonExample.class));
        printFlavour(pluginController);
        OnDemandLicense later = licence(args[2]);
        licenseManager.setOnDemandLicense(later);
        System.out.println("licence changed: " + later);
        eventPublisher.publish(new LicenseChangedEvent(later));
        printFlavour(pluginController);

        // Mail servers on a unicorn instance.
        MailServerManager mailServerManager = new MailServerManager();
        // Arguments from index 3 on are mail servers; a spec not starting with smtp is treated as
        // POP.
        for (int i = 3; i < args.length; i++) {
            // Split on every colon, so a host cannot contain one; e.g. smtp:h:25:f:p gives host h,
            // port 25, from f and prefix p.
            String[] spec = args[i].split(":");
            if (spec[0].equals("smtp")) {
                SMTPMailServer smtp = new JmxSMTPMailServer(null, "given", null, spec[3], spec.length > 4 ? spec[4] : null, false, null, null, null);
                smtp.setHostname(spec[1]);
                smtp.setPort(spec[2]);
                mailServerManager.create(smtp);
            } else {
                // POP specs use the default POP protocol, with host, port and the to address taken
                // from fields 1 to 3.
                mailServerManager.create(new ConfluencePopMailServer(null, "given", null, MailConstants.DEFAULT_POP_PROTOCOL, spec[1], spec[2], null, null, spec[3]));
            }
        }
        ThemeProperties themeProperties = new ThemeProperties();
        printMailServers("mail servers before start", mailServerManager);
        // The lists printed either side of onStart show what it did to the servers, together with
        // the instance's unicorn flag.
        new ConfluenceUnicornConfigMaintainer(themeProperties, new InitialDataServiceImpl(), mailServerManager).onStart();
        printMailServers("mail servers after start (unicorn instance: " + themeProperties.isUnicornInstance() + ")", mailServerManager);

        // Run as the configured system administrator.
        UserAccessor userAccessor = new UserAccessor();
        userAccessor.addUser(new ConfluenceUser("alice"));
        userAccessor.addUser(new ConfluenceUser("sysadmin"));
        // alice is set as the current user so the output can show who runs inside the impersonated
        // call and afterwards.
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName("alice"));
        System.out.println("caller: " + AuthenticatedUserThreadLocal.get());
        String inside = new ConfluenceSysadminAdministratorImpersonator(themeProperties, userAccessor)
                .execute(() -> "user inside: " + AuthenticatedUserThreadLocal.get());
        System.out.println(inside);
        System.out.println("user after: " + AuthenticatedUserThreadLocal.get());

        // A maintainer runs on start and after each finished import.
        ReportingMaintainer maintainer = new ReportingMaintainer(eventPublisher);
        System.out.println("maintainer start");
        maintainer.onStart();
        System.out.println("import finished");
        eventPublisher.publish(new ImportFinishedEvent(CommonExample.class, null));
    }

    private static OnDemandLicense licence(String spec) {
        // "none" yields a licence with no products. Otherwise each comma-separated name is enabled
        // unless prefixed with -, which is stripped before HostedProduct.valueOf, so an unknown
        // name throws IllegalArgumentException.
        OnDemandLicense licence = new OnDemandLicense();
        if (!spec.equals("none")) {
            for (String product : spec.split(",")) {
                boolean disabled = product.startsWith("-");
                licence.addProductLicense(HostedProduct.valueOf(disabled ? product.substring(1) : product), !disabled);
            }
        }
        return licence;
    }

    private static void printFlavour(PluginController pluginController) {
        // The flavour is read statically from ConfluenceFlavour, not from the flavour service.
        System.out.println("  flavour: " + ConfluenceFlavour.selected() + ", plug-ins: " + pluginController.getPluginStates());
    }

    private static void printMailServers(String title, MailServerManager mailServerManager) {
        System.out.println(title + ":");
        // SMTP servers are printed before POP servers, each by its toString.
        for (SMTPMailServer smtp : mailServerManager.getSmtpMailServers()) {
            System.out.println("  " + smtp);
        }
        for (PopMailServer pop : mailServerManager.getPopMailServers()) {
            System.out.println("  " + pop);
        }
    }
}
