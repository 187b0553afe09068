package com.lanrilor.gateway.cert;

import static org.junit.Assert.assertEquals;

import app.profile.settings.ShadowXmlParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gateway's client certificate reply: status and description as the console sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class ClientCertResponseParserTest {

    @Test
    public void anIndentedReplyGivesTheWholeStatusAndDescription() throws Exception {
        ClientCertResponseParser parser = new ClientCertResponseParser("<ClientCertResponse>\n"
                + "  <Status>Failed</Status>\n"
                + "  <Description>Group A &amp; B is not enrolled</Description>\n"
                + "</ClientCertResponse>");
        parser.parse();

        assertEquals("Failed", parser.getStatus());
        assertEquals("Group A & B is not enrolled", parser.getDescription());
    }
}
