/*
 * Runs script files and terminal commands through the bridge, and reads their output and exit
 * codes through Page.exitOf. Output arrives escaped, so newlines show up as backslash-n in the
 * asserted text. A missing runtime, an unknown runtime id, an outside path and a missing Termux
 * environment are each refused. A later run ends an earlier one, and stopRun ends a run with a
 * nonzero code.
 */
package com.jalveren.editor

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunTest {
  @Test fun runsPythonAndNodeFilesWithOutputAndExitCode() {
    val p = Page()
    val py = File(p.ws, "a/hello.py").apply { parentFile!!.mkdirs(); writeText("print('one')\nprint('two')\nraise SystemExit(3)\n") }
    val js = File(p.ws, "hello.js").apply { writeText("console.log('uno'); console.log('dos'); process.exit(4)") }
    p.install("python", "node")
    assertEquals(3, p.exitOf { p.bridge.runFile(py.path, "python") })
    // The output names the script and carries both print lines in order.
    assertTrue(p.output().contains("hello.py") && p.output().contains("one\\ntwo\\n"))
    assertEquals(4, p.exitOf { p.bridge.runFile(js.path, "node") })
    assertTrue(p.output().contains("hello.js") && p.output().contains("uno\\ndos\\n"))
  }

  @Test fun refusesMissingRuntimeUnknownIdAndOutsidePath() {
    val p = Page()
    val f = File(p.ws, "x.py").apply { parentFile!!.mkdirs(); writeText("print(1)") }
    // Nothing is installed in this Page, so the Python run is refused with -1.
    assertEquals(-1, p.exitOf { p.bridge.runFile(f.path, "python") })
    assertTrue(p.output().contains("Python 可执行文件缺失"))
    // Only the message is checked for an unknown id, so the test waits for any call rather than
    // for an exit.
    p.js.clear(); p.bridge.runFile(f.path, "ruby")
    waitFor { p.js.isNotEmpty() }
    assertTrue(p.output().contains("不支持该运行时"))
    assertEquals(-1, p.exitOf { p.bridge.runFile(p.ws.path + "/../x.py", "python") })
    assertTrue(p.output().contains("路径校验失败"))
    assertEquals(-1, p.exitOf { p.bridge.runTerm("echo hi", p.ws.path) })
    assertTrue(p.output().contains("未安装 Termux 环境"))
  }

  @Test fun terminalKeepsCdAndStopEndsRun() {
    val p = Page()
    p.install("termux", "python")
    assertEquals(0, p.exitOf { p.bridge.runTerm("mkdir d && cd d && echo hi", p.ws.path) })
    val d = File(p.ws, "d").canonicalPath
    // After the command, a __PWD__ marker reports the final directory, here the canonical path of
    // d.
    assertTrue(p.output(), p.output().contains("hi\\n__PWD__:$d"))
    // This command runs in d, so the redirect creates here.txt there.
    assertEquals(0, p.exitOf { p.bridge.runTerm("echo hi > here.txt && ls", d) })
    assertTrue(p.output(), p.output().contains("here.txt\\n"))
    // wc -c counts 3 bytes for "hi" plus its newline, and sort puts a first.
    assertEquals(0, p.exitOf { p.bridge.runTerm("cat here.txt; wc -c here.txt; printf 'b\\na\\n' | sort | head -1; sed s/hi/ho/ here.txt", d) })
    assertTrue(p.output(), p.output().contains("hi\\n3 here.txt\\na\\nho\\n"))

    val f = File(p.ws, "sleep.py").apply { writeText("import time\nopen('started', 'w').close()\ntime.sleep(60)") }
    // a second run ends the first, whose output stays open while its background sleep lasts
    p.exitOf {
      // A backgrounded sleep 2 keeps the output pipe open while the shell execs into sleep 60; the
      // file named first shows that the command has started.
      p.bridge.runTerm("sleep 2 & touch first; exec sleep 60", p.ws.path)
      waitFor { File(p.ws, "first").exists() }
      // Starting the Python run ends the terminal run, and that exit is what exitOf sees.
      p.bridge.runFile(f.path, "python")
    }
    waitFor { File(p.ws, "started").exists() }
    // stopRun ends the sleeping script, which must exit with a nonzero code.
    assertNotEquals(0, p.exitOf { p.bridge.stopRun() })
  }
}
