/*
 * Tests that ConfluenceUnicornConfigMaintainer.onStart brings the mail servers in a
 * MailServerManager into line with studio.properties. setUp writes a unicorn instance's domain,
 * SMTP host and POP host there. The helpers register matching or mismatched servers, and describe
 * flattens a server list into one string, so one equality check covers count, order and every
 * checked field. On a unicorn instance each kind of server is expected to end as exactly one
 * matching server, with an existing match kept by id; otherwise the servers are left alone.
 */
package com.atlassian.studio.confluence.common;

import com.atlassian.confluence.jmx.JmxSMTPMailServer;
import com.atlassian.confluence.mail.ConfluencePopMailServer;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.studio.confluence.common.lifecycle.ConfluenceUnicornConfigMaintainer;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.studio.host.common.initialdata.DerivedData;
import com.atlassian.studio.host.common.initialdata.InitialDataServiceImpl;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ConfluenceUnicornConfigMaintainerTest
{
    @Rule
    public final StudioHome studioHome = new StudioHome();

    private final MailServerManager mailServerManager = new MailServerManager();
    /**
     * The ThemeProperties and InitialDataServiceImpl passed here read studio.properties on each
     * call, not when they are built, so they see the file that setUp writes after this field is
     * initialised.
     */
    private final ConfluenceUnicornConfigMaintainer maintainer = new ConfluenceUnicornConfigMaintainer(new ThemeProperties(), new InitialDataServiceImpl(), mailServerManager);

    @Before
    public void setUp() throws Exception
    {
        unicorn("true");
    }

    private void unicorn(String flag) throws Exception
    {
        // write replaces the whole file, so calling this again with another flag keeps the same
        // domain and hosts.
        studioHome.write(ThemeProperties.UNICORN_KEY, flag, DerivedData.DOMAIN_KEY, "example.test",
                DerivedData.MAILSERVER_KEY, "smtp.example.test", DerivedData.POP_MAIL_STORE_URL_KEY, "pop.example.test");
    }

    private SMTPMailServer smtp(String host, String port, String from) throws Exception
    {
        // The prefix is always [Confluence] and no timeout is set, which the non-unicorn test sees
        // as 0 and a null connection-timeout property.
        SMTPMailServer server = new JmxSMTPMailServer(null, "old", null, from, "[Confluence]", false, null, null, null);
        server.setHostname(host);
        server.setPort(port);
        mailServerManager.create(server);
        return server;
    }

    private ConfluencePopMailServer pop(String host, String port, String to) throws Exception
    {
        ConfluencePopMailServer server = new ConfluencePopMailServer(null, "old", null, "pop3", host, port, null, null, to);
        mailServerManager.create(server);
        return server;
    }

    private static String describe(List<? extends MailServer> servers)
    {
        StringBuilder sb = new StringBuilder();
        for (MailServer s : servers)
        {
            // Each server becomes "host:port ", then from, prefix, timeout and the
            // mail.smtp.connectiontimeout property for SMTP, or the to-address for POP, ended by
            // ';'.
            sb.append(s.getHostname()).append(':').append(s.getPort()).append(' ');
            if (s instanceof SMTPMailServer)
            {
                SMTPMailServer smtp = (SMTPMailServer) s;
                sb.append(smtp.getDefaultFrom()).append(' ').append(smtp.getPrefix()).append(' ').append(smtp.getTimeout())
                        .append(' ').append(smtp.getProperties().getProperty("mail.smtp.connectiontimeout"));
            }
            else
            {
                sb.append(((ConfluencePopMailServer) s).getToAddress());
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void replacesWrongOrSeveralServersWithOneMatchingEach() throws Exception
    {
        smtp("smtp.example.test", "25", "confluence@example.test");
        smtp("other.test", "25", "x@other.test");
        // Two mismatches to correct: a second SMTP server on another host, and a POP server on
        // port 995 where 110 is expected.
        pop("pop.example.test", "995", "wiki@example.test");

        maintainer.onStart();

        assertEquals("smtp.example.test:25 confluence@example.test [Confluence] 10000 10000;", describe(mailServerManager.getSmtpMailServers()));
        assertEquals("pop.example.test:110 wiki@example.test;", describe(mailServerManager.getPopMailServers()));
    }

    @Test
    public void keepsAMatchingServerAndReplacesAMismatchedOne() throws Exception
    {
        SMTPMailServer keptSmtp = smtp("smtp.example.test", "25", "confluence@example.test");
        ConfluencePopMailServer wrongPop = pop("pop.example.test", "110", "wiki@elsewhere.test");

        maintainer.onStart();

        // A server that already matches keeps its id and gets no companion, while the POP server's
        // wrong to-address gets it replaced.
        assertEquals(keptSmtp.getId(), mailServerManager.getSmtpMailServers().get(0).getId());
        assertEquals(1, mailServerManager.getSmtpMailServers().size());
        assertEquals("pop.example.test:110 wiki@example.test;", describe(mailServerManager.getPopMailServers()));

        ConfluencePopMailServer keptPop = (ConfluencePopMailServer) mailServerManager.getPopMailServers().get(0);
        // Second pass: the POP server kept by the first pass now matches and must survive by id,
        // while port 587 on the SMTP server should end up back at 25.
        keptSmtp.setPort("587");
        maintainer.onStart();
        assertEquals(keptPop.getId(), mailServerManager.getPopMailServers().get(0).getId());
        assertEquals("smtp.example.test:25 confluence@example.test [Confluence] 10000 10000;", describe(mailServerManager.getSmtpMailServers()));
    }

    @Test
    public void nonUnicornInstanceKeepsItsMailServers() throws Exception
    {
        unicorn("false");
        smtp("other.test", "25", "x@other.test");

        maintainer.onStart();

        // Left as the helper built it: timeout 0, no connection-timeout property, and no POP
        // server created.
        assertEquals("other.test:25 x@other.test [Confluence] 0 null;", describe(mailServerManager.getSmtpMailServers()));
        assertEquals(0, mailServerManager.getPopMailServers().size());
    }
}
