/*
 * Checks that CsKeyXmlParser keeps only the keys of blocks whose BUILD_ID matches the requested
 * build id, in document order. It also checks that UserKeyConfiguration reads the user key
 * resource. The shipped files are read through Robolectric's application resources, and one inline
 * database shows which blocks and keys are skipped.
 */
package com.alvafen.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.alvafen.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cs-key database and the user key configuration shipped in res/raw, read as the update reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CsKeyXmlParserTest {

    /**
     * Robolectric's application resources, so the raw XML is read as packaged.
     */
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void theDefaultBlockDefinesTheKeysThatTheCsBlockReadsAskFor() throws Exception {
        // Build id 0 selects the shipped database's default block.
        List<CskeyItem> keys = new CsKeyXmlParser().parse(resources.openRawResource(R.raw.cskey_db), 0);

        assertEquals(4, keys.size());
        // The expected ids, in order, are the read CS block states' values, so each key carries
        // the id of the state that asks for it.
        int[] ids = {State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(),
                State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf()};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], keys.get(i).id);
            // Each key's value buffer is exactly as long as its declared length.
            assertEquals(keys.get(i).length, keys.get(i).value.length);
        }
        assertEquals("BDADDR", keys.get(0).name);
        assertEquals(6, keys.get(0).length);
    }

    @Test
    public void anUnknownBuildIdGivesNoKeys() throws Exception {
        // No block carries build id 42, so the result is an empty list rather than an error.
        assertTrue(new CsKeyXmlParser().parse(resources.openRawResource(R.raw.cskey_db), 42).isEmpty());
    }

    @Test
    public void aBlockWithoutItsBuildIdFirstAndAKeyShortOfAttributesAreSkippedAndTheRestRead() throws Exception {
        // Three blocks carry build id 7. The first puts NAME before BUILD_ID and is skipped. Key B
        // lacks OFFSET and LENGTH and is dropped. C and D are kept across two blocks.
        String database = "<PSKEY_DATABASE><PSKEYS NAME=\"old\" BUILD_ID=\"7\"><PSKEY NAME=\"A\" ID=\"1\" OFFSET=\"0\" LENGTH=\"1\"/></PSKEYS>"
                + "<PSKEYS BUILD_ID=\"7\"><PSKEY NAME=\"B\" ID=\"2\"/><PSKEY NAME=\"C\" ID=\"3\" OFFSET=\"2\" LENGTH=\"6\"/></PSKEYS>"
                + "<PSKEYS BUILD_ID=\"7\"><PSKEY NAME=\"D\" ID=\"4\" OFFSET=\"8\" LENGTH=\"2\"/></PSKEYS></PSKEY_DATABASE>";
        List<CskeyItem> keys = new CsKeyXmlParser().parse(new ByteArrayInputStream(database.getBytes(StandardCharsets.UTF_8)), 7);

        List<String> names = new ArrayList<>();
        for (CskeyItem key : keys) {
            names.add(key.name);
        }
        assertEquals(Arrays.asList("C", "D"), names);
    }

    @Test
    public void theUserKeysSetTheUpgradeAndConfirmationMethods() {
        UserKeyConfiguration configuration = new UserKeyConfiguration();

        // load returns true on success; both methods then come from the shipped userkey resource.
        assertTrue(configuration.load(resources.openRawResource(R.raw.userkey)));
        assertEquals(UserKeyConfiguration.UpgradeMethod1, configuration.getUpgradeBehaviour());
        assertEquals(UserKeyConfiguration.ConfirmationMethod1, configuration.getConfirmationMethod());
    }
}
