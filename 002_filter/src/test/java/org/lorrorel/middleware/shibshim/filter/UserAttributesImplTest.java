/*
 * Parses assertion text into UserAttributesImpl with a one-entry attribute map. It checks which
 * attributes are kept, how names are matched, and that malformed text throws.
 */
package org.lorrorel.middleware.shibshim.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UserAttributesImplTest
{
    /**
     * Markup used as an attribute value. The test expects it back verbatim, not read as more
     * attributes.
     */
    private static final String NESTED = "<AttributeStatement><Attribute AttributeName=\"inner\">"
        + "<AttributeValue>x</AttributeValue></Attribute></AttributeStatement>";

    @Test
    public void keepsMappedAndNestedAttributesOnly() throws Exception
    {
        Map attributeMap = new HashMap();
        // The map key is lower case, while the assertion says Shib-Group and the lookup uses
        // Group, so the test expects names to match regardless of case.
        attributeMap.put("shib-group", "group");
        UserAttributesImpl attributes = new UserAttributesImpl(attributeMap);
        attributes.parseUserInfo("<Assertion IssueInstant=\"i\" AuthenticationInstant=\"a\" Issuer=\"https://x.org/\" Handle=\"h\">"
            + "<AttributeStatement><Attribute AttributeName=\"Shib-Group\"><AttributeValue>" + NESTED + "</AttributeValue></Attribute>"
            + "<Attribute AttributeName=\"Shib-Unmapped\"><AttributeValue>y</AttributeValue></Attribute></AttributeStatement></Assertion>");

        assertTrue(attributes.hasAttributes());
        assertEquals(NESTED, attributes.getHeader("Group"));
        // Shib-Unmapped has no entry in the map, so it must not be kept.
        assertFalse(attributes.containsKey("shib-unmapped"));
        assertEquals("https://x.org/", attributes.getHeader("config-issuer"));
    }

    @Test(expected = UserInfoException.class)
    public void aMalformedAssertionThrows() throws Exception
    {
        // The Assertion element is never closed.
        new UserAttributesImpl(new HashMap()).parseUserInfo("<Assertion Handle=\"h\">");
    }
}
