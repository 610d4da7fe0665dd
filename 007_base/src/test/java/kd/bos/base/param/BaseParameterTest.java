/*
 * Drives the base-parameter form against an in-process YzjServer account. It opens the form,
 * switches sync mode and the special-version flag to see which fields become required, fetches
 * secrets through a login sub-form, saves and reopens, and uploads a key file. Each test starts
 * from reset(), which clears the shared test data, sets the key-suffix system property and starts
 * YzjServer. The URL that start returns is kept for the form's address field, and one parent view,
 * home, owns every form the tests open.
 */
package kd.bos.base.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.base.BaseTestData;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Forms;
import kd.bos.host.Services;
import kd.bos.host.YzjServer;

class BaseParameterTest {
    /**
     * Serves only as the parent view handed to each Forms.open call, so shown sub-forms and
     * reopened forms hang off the same owner.
     */
    private final AbstractFormView home = new AbstractFormView(null, null, null);
    /**
     * Base address returned by YzjServer.start() in reset(); the login test writes it into yzjurl
     * and expects the same string back in syunzhijiaapphost.
     */
    private String url;

    @BeforeEach
    void reset() {
        BaseTestData.reset();
        System.setProperty("yzj.exchange.keysuffix", "YOUR_KEY_SUFFIX");
        // The server is started before the account is added through the Services registry; account
        // 10109 with admin and pw is the one the login test later types in.
        url = YzjServer.start();
        ((YzjServer) Services.get("YzjServer")).addAccount("10109", "admin", "pw", "YOUR_APP_ID");
    }

    @Test
    void theSyncModeMarksTheFieldsToFillAndOnlyTheRootOrgFetchesKeys() {
        AbstractFormView form = Forms.open("bos_baseparameter", null, home);
        // A freshly opened form defaults the deployment mode to 1.
        assertEquals(1, form.getModel().getValue("yzjdeploymentmode"));
        assertTrue(form.getHidden().contains("sso"), "no third-party users: no single sign-on");
        // Sync mode 2 makes eid required and switching back to 1 releases it, so the mandatory
        // flag follows the current value rather than sticking once set.
        form.getModel().setValue("syncmode", 2);
        assertTrue(((TextEdit) form.getControl("eid")).isMustInput());
        form.getModel().setValue("syncmode", 1);
        assertFalse(((TextEdit) form.getControl("eid")).isMustInput());
        // Turning on the special-version flag makes the consumer key required.
        form.getModel().setValue("isyzjspecialversion", true);
        assertTrue(((TextEdit) form.getControl("sconsumerkey")).isMustInput());

        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_baseparameter");
        // Opening with an orgid custom parameter other than the root org gives a branch form,
        // where both key-fetching buttons are disabled.
        p.setCustomParam("orgid", 424242L);
        AbstractFormView branch = Forms.open(p, home);
        assertTrue(branch.getDisabled().contains("get_yzjparam_buttonap") && branch.getDisabled().contains("btn_yzjkey"));
    }

    @Test
    void theSecretsFetchedByLoginFillTheParametersAndTheSaveKeepsThem() {
        AbstractFormView form = Forms.open("bos_baseparameter", null, home);
        // With no address set, the click posts a validation message as the first message; the
        // login sub-form is shown only once yzjurl and eid are filled.
        form.click("get_yzjparam_buttonap");
        assertTrue(form.getMessages().get(0).contains("云之家地址不能为空"), form.getMessages().toString());
        form.getModel().setValue("yzjurl", url);
        form.getModel().setValue("eid", "10109");
        form.click("get_yzjparam_buttonap");
        // The second click shows the login form as the first of the parent's shown forms.
        AbstractFormView login = form.getShownForms().get(0);
        login.getModel().setValue("yzj_account_number", "admin");
        login.getModel().setValue("yzj_password", "pw");
        // The captcha is read back from the distributed yzj_data cache under a key built from the
        // current user and account ids, so the test types the exact captcha issued to this
        // session.
        RequestContext c = RequestContext.get();
        // the captcha is matched in either case
        login.getModel().setValue("verifycode", ((String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("yzj_data")
                .get("captcha", c.getCurrUserId() + c.getAccountId())).toLowerCase());
        login.click("get_yzjparam_btn");
        // The login form closes only when the fetch worked; otherwise its messages explain the
        // failure.
        assertTrue(login.isClosed(), login.getMessages().toString());
        // One successful login must fill all five secret fields on the parent form.
        for (String key : new String[] {"syzjappsecret", "team_work_sso_secret", "imservicekey", "readkey", "syncecospherekey1"}) {
            assertNotNull(form.getModel().getValue(key), key);
        }
        // The app host takes the address that was typed, and the newest message on the parent
        // starts with success.
        assertEquals(url, form.getModel().getValue("syunzhijiaapphost"));
        assertTrue(form.getMessages().get(form.getMessages().size() - 1).startsWith("success"));
        // saved, they are the base-service parameters the form opens with
        form.invokeOperation("save");
        // A new form is opened rather than reading form again, so the values checked are those
        // that came back from the save.
        AbstractFormView again = Forms.open("bos_baseparameter", null, home);
        assertEquals(form.getModel().getValue("syzjappsecret"), again.getModel().getValue("syzjappsecret"));
        assertEquals("10109", again.getModel().getValue("eid"));
    }

    @Test
    void anUploadedKeyFileFillsTheKeyAndAnyOtherFileIsRefused(@TempDir Path dir) throws Exception {
        // Points the host file directory at the temporary folder, so upload names are resolved
        // there.
        System.setProperty("kdhost.file.dir", dir.toString());
        // The encoded bytes of a freshly generated RSA private key serve as a valid key file; the
        // text file is the case that must be refused.
        byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        Files.write(dir.resolve("yzj.key"), key);
        Files.write(dir.resolve("notes.txt"), "not a key".getBytes());
        AbstractFormView form = Forms.open("bos_baseparameter", null, home);
        ((Button) form.getControl("btn_yzjkey")).upload("notes.txt");
        // Uploading a file that is not a key only yields a message starting with tip.
        assertTrue(form.getMessages().get(0).startsWith("tip"), form.getMessages().toString());
        ((Button) form.getControl("btn_yzjkey")).upload("yzj.key");
        // The accepted file's raw bytes end up in yzjkey as standard Base64.
        assertEquals(Base64.getEncoder().encodeToString(key), form.getModel().getValue("yzjkey"));
    }
}
