/*
 * On startup of an instance flagged as Unicorn, makes the mail configuration match values taken
 * from the initial data service. The goal is exactly one SMTP server and one POP server with the
 * expected host, port and addresses. Each kind is checked on its own: if there is not exactly one
 * server, or the single one differs, every server of that kind is deleted and a fresh one is
 * created. A MailException is logged rather than rethrown, so startup continues; one raised in the
 * SMTP step skips the POP step.
 */
package com.atlassian.studio.confluence.common.lifecycle;

import com.atlassian.confluence.jmx.JmxSMTPMailServer;
import com.atlassian.confluence.mail.ConfluencePopMailServer;
import com.atlassian.mail.MailConstants;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.PopMailServer;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.studio.host.common.initialdata.DerivedData;
import com.atlassian.studio.host.common.initialdata.InitialDataService;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceUnicornConfigMaintainer implements LifecycleAware
{
    private static final Logger log = LoggerFactory.getLogger(ConfluenceUnicornConfigMaintainer.class);

    /**
     * Written to the new SMTP server and also required by the correctness check, so changing it
     * makes the existing server look wrong on the next start and forces a rebuild.
     */
    private static final String PREFIX = "[Confluence]";
    private static final String SMTP_NAME = "Unicorn SMTP Mail Server";
    private static final String POP_NAME = "Unicorn POP Mail Server";

    private final ThemeProperties themeProperties;
    private final InitialDataService initialDataService;
    private final MailServerManager mailServerManager;

    public ConfluenceUnicornConfigMaintainer(ThemeProperties themeProperties, InitialDataService initialDataService, MailServerManager mailServerManager)
    {
        this.themeProperties = themeProperties;
        this.initialDataService = initialDataService;
        this.mailServerManager = mailServerManager;
    }

    @Override
    public void onStart()
    {
        if (themeProperties.isUnicornInstance())
        {
            setupMailServerConfig();
        }
    }

    @Override
    public void onStop()
    {
    }

    private void setupMailServerConfig()
    {
        try
        {
            List<SMTPMailServer> smtpMailServers = mailServerManager.getSmtpMailServers();
            // Zero or several SMTP servers always take the rebuild path, even when one of them
            // matches.
            if (smtpMailServers.size() == 1 && isSmtpServerConfigCorrect(smtpMailServers.get(0)))
            {
                log.info("SMTP Mail server already configured correctly. Nothing to do here.");
            }
            else
            {
                reconfigureSmtpMailServers(smtpMailServers);
            }

            List<PopMailServer> popMailServers = mailServerManager.getPopMailServers();
            // Cast to ConfluencePopMailServer because the to-address used by the check is only
            // read from that type.
            if (popMailServers.size() == 1 && isPopServerConfigCorrect((ConfluencePopMailServer)popMailServers.get(0)))
            {
                log.info("POP Mail server already configured correctly. Nothing to do here.");
            }
            else
            {
                reconfigurePopMailServers(popMailServers);
            }
        }
        catch (MailException e)
        {
            log.error("Error setting up mail server", e);
        }
    }

    private void reconfigureSmtpMailServers(List<SMTPMailServer> smtpMailServers) throws MailException
    {
        // Existing servers are deleted first so that afterwards exactly one SMTP server exists,
        // which is the state the startup check accepts.
        deleteMailServers(smtpMailServers);

        DerivedData derivedData = initialDataService.getDerivedData();
        String fromAddress = "confluence@" + derivedData.getDomain();

        // Name and prefix come from the constants and the from address puts the confluence local
        // part on the derived domain; host, port 25 and a 10000 ms timeout are set next, and the
        // same 10000 ms goes into the mail.smtp.connectiontimeout property.
        SMTPMailServer smtpMailServer = new JmxSMTPMailServer(null, SMTP_NAME, null, fromAddress, PREFIX, false, null, null, null);
        smtpMailServer.setHostname(derivedData.getMailserver());
        smtpMailServer.setPort("25");
        smtpMailServer.setTimeout(10000L);
        smtpMailServer.getProperties().setProperty("mail.smtp.connectiontimeout", String.valueOf(10000L));
        mailServerManager.create(smtpMailServer);

        log.info("Configured SMTP mail server");
    }

    private void reconfigurePopMailServers(List<PopMailServer> popMailServers) throws MailException
    {
        deleteMailServers(popMailServers);

        DerivedData derivedData = initialDataService.getDerivedData();
        String popHost = derivedData.getPopMailStoreUrl();
        String toAddress = "wiki@" + derivedData.getDomain();

        // Id 0, the default POP protocol and port 110; host and to-address use the same derived
        // values that isPopServerConfigCorrect compares against.
        ConfluencePopMailServer popMailServer = new ConfluencePopMailServer(0L, POP_NAME, null, MailConstants.DEFAULT_POP_PROTOCOL, popHost, "110", null, null, toAddress);

        mailServerManager.create(popMailServer);
        log.info("Configured POP mail server");
    }

    private boolean isSmtpServerConfigCorrect(SMTPMailServer mailServer)
    {
        DerivedData derivedData = initialDataService.getDerivedData();
        // All four fields must match; the port is compared as the string 25, so a stored value
        // such as 0025 counts as wrong and triggers a rebuild.
        return derivedData.getMailserver().equals(mailServer.getHostname()) &&
                "25".equals(mailServer.getPort()) &&
                PREFIX.equals(mailServer.getPrefix()) &&
                ("confluence@" + derivedData.getDomain()).equals(mailServer.getDefaultFrom());

    }

    private boolean isPopServerConfigCorrect(ConfluencePopMailServer mailServer)
    {
        DerivedData derivedData = initialDataService.getDerivedData();
        // Objects.equals lets a null derived POP store URL still match a server whose host is also
        // null.
        return Objects.equals(derivedData.getPopMailStoreUrl(), mailServer.getHostname()) &&
                "110".equals(mailServer.getPort()) &&
                ("wiki@" + derivedData.getDomain()).equals(mailServer.getToAddress());
    }

    private void deleteMailServers(List<? extends MailServer> mailServers) throws MailException
    {
        for (MailServer mailServer : mailServers)
        {
            // Deleted by id one at a time; a MailException stops the loop and propagates up to
            // setupMailServerConfig.
            mailServerManager.delete(mailServer.getId());
            log.warn("Deleted smtp server {}", mailServer.getHostname());
        }
    }
}
