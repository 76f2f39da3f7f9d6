import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private EmulatedPhone phone;

  @Before
  public void start() throws Exception {
    phone = new EmulatedPhone(tmp.newFolder("data"));
    phone.start();
  }

  @After
  public void stop() {
    phone.close();
  }

  @Test(timeout = 180000)
  public void signUp() throws Exception {
    long t0 = System.currentTimeMillis();
    phone.awaitScreen(ActivationForm.class, 10);
    System.out.println("TEXT " + phone.text());
    phone.press("continue");
    phone.awaitScreen(ActivationForm2.class, 5);
    phone.awaitEvent(1, null, 30);
    System.out.println("T activated " + (System.currentTimeMillis() - t0));
    phone.waitFor("close", 120, () -> phone.text().contains(ShoZu.strings.getString("atext1")));
    System.out.println("T 1400 " + (System.currentTimeMillis() - t0) + " queue " + phone.engine.getQueueSize());
    phone.press("ok");
    phone.awaitScreen(DestinationScreen.class, 5);
    phone.waitFor("queue", 170, () -> phone.engine.getQueueSize() == 0);
    System.out.println("T done " + (System.currentTimeMillis() - t0));
  }
}
