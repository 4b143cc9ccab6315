/*
 * Turns a JSON request into a checked project spec and writes a small Android app project to disk
 * from it. parse validates and clamps the fields into a Spec; create uses that Spec to build the
 * directory tree and fills each file from the private text builders, which share no state and only
 * read the Spec. The kotlin flag picks the Gradle plugins, the MainActivity source and the compile
 * step of the generated build.sh. name, pkg and minSdk go straight into paths and file text, and
 * create does no escaping of its own, so it relies on the limits parse applies.
 */
package com.jalveren.editor

import java.io.File
import org.json.JSONObject

/**
 * Android 模板项目生成器。
 * 生成标准 Android 工程骨架（Gradle + 完整源码 + 资源 + 一键构建脚本）。
 */
object AndroidProject {

    /**
     * Carries the checked input from parse to create; kotlin selects the Kotlin or Java variant of
     * every language-dependent file, and compileSdk also serves as targetSdk.
     */
    data class Spec(val name: String, val pkg: String, val minSdk: Int, val compileSdk: Int, val kotlin: Boolean)

    /** 校验：项目名 [A-Za-z][A-Za-z0-9_]{0,30}，包名 小写 a.b.c（2~6 段）；SDK 版本限定在支持范围内 */
    fun parse(json: String): Spec {
        /**
         * JSONObject throws JSONException on malformed text; a missing key is not an error here
         * because optString returns an empty string and optInt its default, so the require checks
         * below catch an absent name or package.
         */
        val o = JSONObject(json)
        val name = o.optString("name").trim()
        require(name.isNotEmpty()) { "项目名不能为空" }
        /**
         * Accepts 1 to 31 characters starting with a letter, such as My_App2; with no slashes or
         * dots, the name works as a single directory name and as XML and string-literal text
         * without escaping.
         */
        require(name.matches(Regex("[A-Za-z][A-Za-z0-9_]{0,30}"))) { "项目名只能包含字母/数字/下划线" }
        val pkg = o.optString("pkg").trim()
        require(pkg.isNotEmpty()) { "包名不能为空" }
        /**
         * One lowercase segment followed by one to five more, so com.example.myapp passes while
         * myapp or Com.Example fails; empty segments are impossible, so the path derived in create
         * never contains // or a .. segment.
         */
        require(pkg.matches(Regex("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*){1,5}"))) { "包名格式如 com.example.myapp" }
        /**
         * Out-of-range SDK values are clamped, not rejected: minSdk 21 becomes 24, 40 becomes 34,
         * and compileSdk 30 becomes 33. Any lang other than exactly kotlin, including Kotlin or
         * java, yields a Java project.
         */
        return Spec(
            name, pkg,
            o.optInt("minSdk", 26).coerceIn(24, 34),
            o.optInt("compileSdk", 34).coerceIn(33, 34),
            o.optString("lang", "kotlin") == "kotlin"
        )
    }

    /** 在 wsRoot 下创建工程，返回工程目录。 */
    fun create(wsRoot: File, spec: Spec): File {
        val proj = File(wsRoot, spec.name)
        // Nothing is rolled back, so a failed write further down leaves a partial project, and a
        // retry with the same name stops here.
        require(!proj.exists()) { "目录 ${spec.name} 已存在" }
        // com.example.myapp becomes com/example/myapp, matching the package line written into
        // MainActivity.
        val pkgPath = spec.pkg.replace('.', '/')
        val srcDir = File(proj, "app/src/main/java/$pkgPath")
        val resDir = File(proj, "app/src/main/res")
        // writeText does not create parent directories, so every directory must exist first;
        // srcDir's mkdirs also creates app/src/main, where the manifest is written.
        srcDir.mkdirs(); File(proj, "app").mkdirs()
        listOf("layout", "values", "drawable", "mipmap-anydpi-v26").forEach { File(resDir, it).mkdirs() }

        // The Gradle files serve a normal Gradle build; build.sh reads none of them and uses only
        // res, the manifest and the java tree.
        File(proj, "settings.gradle").writeText(settings(spec))
        File(proj, "build.gradle").writeText(rootGradle(spec))
        File(proj, "gradle.properties").writeText(gradleProps())
        File(proj, "app/build.gradle").writeText(appGradle(spec))
        File(proj, "app/src/main/AndroidManifest.xml").writeText(manifest(spec))
        // Only one MainActivity source is written. Both build.sh and the Kotlin compile step
        // compile the whole SRCDIR tree together with the R.java that aapt2 generates.
        if (spec.kotlin) File(srcDir, "MainActivity.kt").writeText(mainKt(spec)) else File(srcDir, "MainActivity.java").writeText(mainJava(spec))
        // The label and button ids in this layout are the ones both MainActivity variants look up.
        File(resDir, "layout/activity_main.xml").writeText(layout())
        // The name is inserted into XML unescaped, which depends on the character limit from
        // parse.
        File(resDir, "values/strings.xml").writeText("<resources>\n    <string name=\"app_name\">${spec.name}</string>\n</resources>\n")
        File(resDir, "values/themes.xml").writeText(themes())
        File(resDir, "values/colors.xml").writeText("<resources>\n    <color name=\"ic_launcher_background\">#1E1E2E</color>\n</resources>\n")
        // This icon points to the color and drawable written beside it, and the manifest's
        // @mipmap/ic_launcher resolves to this file. aapt2 link fails if any referenced resource
        // is missing.
        File(resDir, "mipmap-anydpi-v26/ic_launcher.xml").writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adaptive-icon xmlns:android=\"http://schemas.android.com/apk/res/android\">\n" +
            "    <background android:drawable=\"@color/ic_launcher_background\" />\n" +
            "    <foreground android:drawable=\"@drawable/ic_launcher_foreground\" />\n</adaptive-icon>"
        )
        File(resDir, "drawable/ic_launcher_foreground.xml").writeText(logoVector())
        // build.sh locates the project from its own path, so it still works after the folder is
        // moved.
        File(proj, "build.sh").writeText(buildScript(spec))
        return proj
    }

    // ============ 文件内容 ============

    private fun settings(s: Spec) = """
        pluginManagement {
            repositories {
                google()
                mavenCentral()
                gradlePluginPortal()
            }
        }
        dependencyResolutionManagement {
            repositoriesMode.set(RepositoriesMode.FAIL_ON_PROJECT_REPOS)
            repositories { google(); mavenCentral() }
        }
        rootProject.name = "${s.name}"
        include ':app'
    """.trimIndent()

    /**
     * The Kotlin plugin is declared only for Kotlin projects, and apply false leaves applying it
     * to app/build.gradle.
     */
    private fun rootGradle(s: Spec) = if (s.kotlin)
        "plugins {\n    id 'com.android.application' version '7.4.2' apply false\n    id 'org.jetbrains.kotlin.android' version '1.9.24' apply false\n}"
    else
        "plugins {\n    id 'com.android.application' version '7.4.2' apply false\n}"

    /**
     * AndroidX is off, consistent with sources that extend the platform android.app.Activity and
     * declare no dependencies.
     */
    private fun gradleProps() = "org.gradle.jvmargs=-Xmx1536m\nandroid.useAndroidX=false"

    /**
     * namespace and applicationId are both the package, so the generated R class shares
     * MainActivity's package and can be used unqualified.
     */
    private fun appGradle(s: Spec) = if (s.kotlin) """
        plugins {
            id 'com.android.application'
            id 'org.jetbrains.kotlin.android'
        }
        android {
            namespace '${s.pkg}'
            compileSdk ${s.compileSdk}
            defaultConfig {
                applicationId '${s.pkg}'
                minSdk ${s.minSdk}
                targetSdk ${s.compileSdk}
                versionCode 1
                versionName '1.0'
            }
            kotlinOptions { jvmTarget = '1.8' }
            compileOptions {
                sourceCompatibility JavaVersion.VERSION_17
                targetCompatibility JavaVersion.VERSION_17
            }
        }
        dependencies {}
    """.trimIndent()
    else """
        plugins { id 'com.android.application' }
        android {
            namespace '${s.pkg}'
            compileSdk ${s.compileSdk}
            defaultConfig {
                applicationId '${s.pkg}'
                minSdk ${s.minSdk}
                targetSdk ${s.compileSdk}
                versionCode 1
                versionName '1.0'
            }
            compileOptions {
                sourceCompatibility JavaVersion.VERSION_17
                targetCompatibility JavaVersion.VERSION_17
            }
        }
        dependencies {}
    """.trimIndent()

    /**
     * aapt2 link in build.sh takes the package attribute as the package of the generated R.java
     * and as the base for .MainActivity. android:exported must be set on an activity with an
     * intent filter when targeting API 31 or higher.
     */
    private fun manifest(s: Spec) = """
            <?xml version="1.0" encoding="utf-8"?>
            <manifest xmlns:android="http://schemas.android.com/apk/res/android"
                package="${s.pkg}">
                <application
                    android:label="@string/app_name"
                    android:icon="@mipmap/ic_launcher"
                    android:theme="@style/AppTheme"
                    android:hardwareAccelerated="true">
                    <activity android:name=".MainActivity" android:exported="true">
                        <intent-filter>
                            <action android:name="android.intent.action.MAIN" />
                            <category android:name="android.intent.category.LAUNCHER" />
                        </intent-filter>
                    </activity>
                </application>
            </manifest>
        """.trimIndent()

    /**
     * ${s.name} is filled in by this generator, so the emitted source holds a literal such as
     * Hello, MyApp!.
     */
    private fun mainKt(s: Spec) = """
        package ${s.pkg}

        import android.app.Activity
        import android.os.Bundle
        import android.widget.Button
        import android.widget.LinearLayout
        import android.widget.TextView

        class MainActivity : Activity() {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_main)
                val label = findViewById<TextView>(R.id.label)
                val button = findViewById<Button>(R.id.button)
                button.setOnClickListener {
                    label.text = "Hello, ${s.name}!"
                }
            }
        }
    """.trimIndent()

    /**
     * The lambda needs Java 8, which javac -source 1.8 in build.sh provides; label is captured, so
     * it must stay effectively final.
     */
    private fun mainJava(s: Spec) = """
        package ${s.pkg};

        import android.app.Activity;
        import android.os.Bundle;
        import android.widget.Button;
        import android.widget.TextView;

        public class MainActivity extends Activity {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                TextView label = findViewById(R.id.label);
                Button button = findViewById(R.id.button);
                button.setOnClickListener(v -> label.setText("Hello, ${s.name}!"));
            }
        }
    """.trimIndent()

    /**
     * The raw string starts at column zero and skips trimIndent, so the XML declaration is the
     * very first text of the file.
     */
    private fun layout() = """<?xml version="1.0" encoding="utf-8"?>
<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
    android:layout_width="match_parent"
    android:layout_height="match_parent"
    android:orientation="vertical"
    android:gravity="center"
    android:background="#131316"
    android:padding="24dp">

    <TextView
        android:id="@+id/label"
        android:layout_width="wrap_content"
        android:layout_height="wrap_content"
        android:text="@string/app_name"
        android:textColor="#00E5FF"
        android:textSize="26sp"
        android:letterSpacing="0.05" />

    <Button
        android:id="@+id/button"
        android:layout_width="wrap_content"
        android:layout_height="wrap_content"
        android:layout_marginTop="24dp"
        android:text="点我" />
</LinearLayout>"""

    /**
     * AppTheme is the style name the manifest refers to; its parent is a platform theme, in line
     * with useAndroidX=false.
     */
    private fun themes() = """<resources>
    <style name="AppTheme" parent="android:Theme.Material.NoActionBar">
        <item name="android:windowBackground">#131316</item>
        <item name="android:statusBarColor">#131316</item>
        <item name="android:colorPrimary">#0A84FF</item>
        <item name="android:colorAccent">#0A84FF</item>
    </style>
</resources>"""

    /**
     * 108dp on a 108-unit viewport is the adaptive-icon foreground size; the fully transparent
     * fillColor leaves only the strokes visible.
     */
    private fun logoVector() = """<?xml version="1.0" encoding="utf-8"?>
<vector xmlns:android="http://schemas.android.com/apk/res/android"
    android:width="108dp" android:height="108dp"
    android:viewportWidth="108" android:viewportHeight="108">
    <path android:strokeColor="#00E5FF" android:strokeWidth="5"
        android:strokeLineCap="round" android:strokeLineJoin="round" android:fillColor="#00000000"
        android:pathData="M40,38 L26,54 L40,70" />
    <path android:strokeColor="#FF2EC8" android:strokeWidth="5"
        android:strokeLineCap="round" android:strokeLineJoin="round" android:fillColor="#00000000"
        android:pathData="M68,38 L82,54 L68,70" />
</vector>"""

    /** 一键构建脚本：aapt2 编译/链接资源 → 编译源码 → d8 → 打包 dex 进 APK → 签名。 */
    private fun buildScript(s: Spec): String {
        // The compile step always writes into build-nb/classes, because d8 in step 4 lists every
        // .class file under that directory. The check afterwards reads the compiler's own exit
        // status, so a compile error stops the build here.
        val compileStep = if (s.kotlin) """echo "[3/6] kotlinc 编译 Kotlin..."
KOTLINC_BIN="${'$'}(command -v kotlinc 2>/dev/null)"
if [ -z "${'$'}KOTLINC_BIN" ]; then
  echo "✗ 未找到 kotlinc，请先在 JalveRen「SDK / 构建工具」面板安装 Kotlin 编译器"
  exit 1
fi
# termux 包装脚本的 shebang 指向 termux 路径，须用 sh 显式解释
sh "${'$'}KOTLINC_BIN" "${'$'}SRCDIR" "${'$'}GEN" -classpath "${'$'}ANDROID_JAR" -d "${'$'}BUILD/classes" 2>&1 | { grep -v "^warning:" || true; }
[ "${'$'}{PIPESTATUS[0]}" = 0 ] || { echo "✗ Kotlin 编译失败"; exit 1; }
""" else """echo "[3/6] javac 编译 Java..."
mkdir -p "${'$'}BUILD/classes"
find "${'$'}SRCDIR" "${'$'}BUILD/gen" -name "*.java" > "${'$'}BUILD/sources.txt"
javac -source 1.8 -target 1.8 -classpath "${'$'}ANDROID_JAR" -d "${'$'}BUILD/classes" @"${'$'}BUILD/sources.txt" 2>&1 | grep -v "bootstrap class path" | { grep -v "^warning" || true; }
[ "${'$'}{PIPESTATUS[0]}" = 0 ] || { echo "✗ Java 编译失败"; exit 1; }
"""
        // ${'$'} yields a literal dollar sign, so shell variables survive the Kotlin raw string,
        // and the @…@ markers are filled in below. set -e stops at the first failing command, and
        // each : "${VAR:?msg}" line aborts with its message when a tool path is unset or empty. In
        // the compile step, grep exits 1 when it filters out every line, and || true stops that
        // from aborting the script. BUILD is wiped on each run, but debug.keystore lives outside
        // it, so it is created once and every build is signed with the same key.
        val tpl = """#!/data/data/com.termux/files/usr/bin/bash
# 由 JalveRen 生成 — Android 轻量工具链构建（aapt2 → 编译 → d8 → 签名）
set -e
PROJ="${'$'}(cd "${'$'}(dirname "${'$'}0")" && pwd)"
BUILD="${'$'}PROJ/build-nb"
NAME="@NAME@"

: "${'$'}{ANDROID_JAR:?缺少 ANDROID_JAR（需在 JalveRen SDK 面板安装 Android Platform）}"
: "${'$'}{AAPT2:?缺少 aapt2（需安装 Build Tools）}"
: "${'$'}{D8:?缺少 d8（需安装 Build Tools）}"
: "${'$'}{APKSIGNER:?缺少 apksigner（需安装 Build Tools）}"

SRCDIR="${'$'}PROJ/app/src/main/java"
GEN="${'$'}BUILD/gen"
rm -rf "${'$'}BUILD"
mkdir -p "${'$'}GEN" "${'$'}BUILD/classes" "${'$'}BUILD/apk"

echo "[1/6] aapt2 编译资源..."
"${'$'}AAPT2" compile --dir "${'$'}PROJ/app/src/main/res" -o "${'$'}BUILD/res.zip"

echo "[2/6] aapt2 链接资源 + 生成 R..."
"${'$'}AAPT2" link -I "${'$'}ANDROID_JAR" --manifest "${'$'}PROJ/app/src/main/AndroidManifest.xml" --java "${'$'}GEN" -o "${'$'}BUILD/apk/base.apk" "${'$'}BUILD/res.zip"

@COMPILE_STEP@
echo "[4/6] d8 转 dex..."
find "${'$'}BUILD/classes" -name "*.class" > "${'$'}BUILD/classes.txt"
sh "${'$'}D8" --release --min-api @MINSDK@ --output "${'$'}BUILD/apk" @"${'$'}BUILD/classes.txt" >/dev/null
[ -f "${'$'}BUILD/apk/classes.dex" ] || { echo "✗ dex 生成失败"; exit 1; }

echo "[5/6] 打包 dex 进 APK..."
APK="${'$'}BUILD/@NAME@-unsigned.apk"
cp "${'$'}BUILD/apk/base.apk" "${'$'}APK"
(cd "${'$'}BUILD/apk" && zip -u -j "${'$'}APK" classes.dex >/dev/null)

echo "[6/6] 生成密钥 + 签名..."
KS="${'$'}PROJ/debug.keystore"
if [ ! -f "${'$'}KS" ]; then
  keytool -genkeypair -keystore "${'$'}KS" -alias androiddebugkey \
    -storepass android -keypass android -keyalg RSA -keysize 2048 \
    -validity 10000 -dname "CN=Android Debug,O=Android,C=US" >/dev/null 2>&1
fi
OUT="${'$'}PROJ/@NAME@-debug.apk"
sh "${'$'}APKSIGNER" sign --ks "${'$'}KS" --ks-pass pass:android --key-pass pass:android \
  --out "${'$'}OUT" "${'$'}APK"

echo "✓ 构建成功: ${'$'}OUT"
"""
        // COMPILE_STEP is substituted first, so any marker inside it is filled too. For name MyApp
        // and minSdk 26, d8 runs with --min-api 26 and the script signs
        // build-nb/MyApp-unsigned.apk into MyApp-debug.apk in the project root. In step 5, zip -u
        // -j puts classes.dex at the archive root of a copy of the resource-only base.apk.
        return tpl
            .replace("@COMPILE_STEP@", compileStep)
            .replace("@NAME@", s.name)
            .replace("@MINSDK@", s.minSdk.toString())
            .replace("§", "$")
    }
}
