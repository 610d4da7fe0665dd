package kd.bos.inte.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;
import kd.bos.inte.service.InteTestData;

class ConsoleSessionTest {

    @Test
    void aTypedSessionSavesADaylightPeriodAndListsIt() {
        InteTestData.reset();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Console console = new Console(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        for (String line : new String[] {"open inte_dst", "set starttime 2026-02-10", "set endtime 2026-03-01", "op save", "close",
            "sql SELECT fstarttime FROM t_int_dst"}) {
            console.run(line);
        }
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("operation save: success"), out);
        assertTrue(out.contains("[home] success: 保存成功"), out);
        assertTrue(out.contains("fstarttime=2026-02-10 00:00:00"), out);
    }
}
