// Android build steps that Maven has no plugin for, run by gmavenplus in generate-sources:
// 1. puts each AAR's classes.jar on the class path in place of the .aar;
// 2. links src/main/res, the AARs' resources and the manifest with Debian's aapt into a
//    resource APK, checking that the app's ids are those of src/main/java/com/example/R.java;
// 3. writes the libraries' R classes with the linked ids;
// 4. points Robolectric at the resource APK and the manifest.
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def out = new File(project.build.directory, 'android')
def frameworkRes = project.properties['framework.res']
def rPackage = project.properties['r.package']
out.mkdirs()

def run = { List cmd ->
    def proc = cmd.execute()
    def stdout = new StringBuffer(), stderr = new StringBuffer()
    proc.consumeProcessOutput(stdout, stderr)
    if (proc.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$stderr$stdout")
    stdout.toString()
}

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def target = new File(dir, e.name)
            if (!target.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { target.mkdirs(); return }
            target.parentFile.mkdirs()
            target.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// 1. AARs onto the class path.
def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.addedToClasspath = true
aarHandler.extension = 'aar'
aarHandler.language = 'java'
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aars/${a.groupId}_${a.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new JarOutputStream(classes.newOutputStream(), new Manifest()).close()
    def libs = new File(dir, 'libs').listFiles({ it.name.endsWith('.jar') } as FileFilter) ?: []
    if (libs) {
        // jars in libs/ join classes.jar in one jar on the class path
        def merged = new File(dir, 'classes-with-libs.jar')
        def seen = [] as Set
        new JarOutputStream(merged.newOutputStream()).withCloseable { jar ->
            ([classes] + libs.toList()).each { lib ->
                new ZipFile(lib).withCloseable { z ->
                    z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                        jar.putNextEntry(new java.util.zip.ZipEntry(e.name))
                        z.getInputStream(e).withCloseable { jar << it }
                        jar.closeEntry()
                    }
                }
            }
        }
        classes = merged
    }
    a.file = classes
    a.artifactHandler = aarHandler
    aars << [dir: dir, test: a.scope == 'test']
}

// 2. Resources. aapt 1 links against framework-res of API 29: drop what names a framework
// resource that is not public there, and rewrite aapt2's <id> shorthand.
def publicFile = new File(out, 'framework-public.txt')
if (!publicFile.exists()) {
    def names = run(['aapt', 'dump', 'resources', frameworkRes]).readLines()
        .findAll { it.contains('flags=0x40000000') }
        .collect { (it =~ /android:(\w+\/[\w.]+):/).with { m -> m.find() ? m.group(1) : null } }
        .findAll()
    publicFile.text = names.join('\n')
}
def frameworkPublic = publicFile.readLines() as Set
def isPublic = { String ref -> frameworkPublic.contains(ref) }
def badRefs = { String element ->
    def refs = []
    (element =~ /<(?:item|attr)\b[^>]*\bname="android:(\w+)"/).each { refs << "attr/${it[1]}" }
    (element =~ /[@?]android:(?:(\w+)\/)?(\w+)/).each { refs << "${it[1] ?: 'attr'}/${it[2]}" }
    refs.findAll { !isPublic(it) }
}
def resDirs = []
aars.each { aar ->
    def res = new File(aar.dir, 'res')
    if (!res.directory) return
    def filtered = new File(out, "res/${aar.dir.name}")
    filtered.deleteDir()
    filtered.mkdirs()
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def target = new File(filtered, res.toPath().relativize(f.toPath()).toString())
        target.parentFile.mkdirs()
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            def text = f.getText('UTF-8')
            text = text.replaceAll(/(?s)<item\b[^>]*?(?:\/>|>.*?<\/item>)|<attr\b[^>]*?\/>/) { m ->
                def element = m instanceof List ? m[0] : m
                def bad = badRefs(element)
                if (bad) { log.info("${aar.dir.name}: dropped ${bad}"); return '' }
                element
            }
            text = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
            target.setText(text, 'UTF-8')
        } else {
            target.bytes = f.bytes
        }
    }
    resDirs << filtered
}

def apk = new File(out, 'resources.ap_')
def throwaway = new File(out, 'aapt-java')
throwaway.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', new File(base, 'src/main/assets').path, '-F', apk.path, '-J', throwaway.path,
        '--output-text-symbols', out.path]
run(cmd)

// R.txt: "int type name 0x7f..." and "int[] styleable Name { ... }" followed by its indices.
def parseSymbols = { File file ->
    def ids = [:], styleables = [:]
    def current = null
    file.eachLine { line ->
        def p = line.split(' ', 4)
        if (p[0] == 'int[]') {
            def values = p[3].replaceAll(/[{}\s]/, '').split(',').findAll()
            current = [name: p[2], values: values, children: [:]]
            styleables[p[2]] = current
        } else if (p[1] == 'styleable') {
            current.children[p[2].substring(current.name.length() + 1)] = p[3] as int
        } else {
            ids["${p[1]}/${p[2]}".toString()] = p[3]
        }
    }
    [ids: ids, styleables: styleables]
}
def linked = parseSymbols(new File(out, 'R.txt'))

// The app's own R stays src/main/java/com/example/R.java: its ids must be the linked ones.
def appR = new File(base, 'src/main/java/com/example/R.java').text
def type = null
def mismatches = []
appR.eachLine { line ->
    def c = line =~ /class (\w+) \{/
    if (c.find()) type = c.group(1)
    def f = line =~ /int (\w+) = (0x[0-9a-f]+);/
    if (f.find()) {
        def id = linked.ids["$type/${f.group(1)}".toString()]
        if (id != null && Long.decode(id) != Long.decode(f.group(2))) mismatches << "$type/${f.group(1)}: R.java ${f.group(2)}, linked $id"
    }
}
if (mismatches) throw new RuntimeException("Resource ids differ from R.java (see res/values/public.xml):\n" + mismatches.join('\n'))

// 3. Library R classes with the linked ids.
def mainRoot = new File(project.build.directory, 'generated-sources/android-r')
def testRoot = new File(project.build.directory, 'generated-test-sources/android-r')
[mainRoot, testRoot].each { it.deleteDir(); it.mkdirs() }
def packages = [:]
aars.each { aar ->
    def symbols = new File(aar.dir, 'R.txt')
    if (!symbols.exists() || symbols.length() == 0) return
    def pkg = (new File(aar.dir, 'AndroidManifest.xml').text =~ /package="([\w.]+)"/).with { it.find() ? it.group(1) : null }
    if (!pkg || pkg == rPackage) return
    def lib = parseSymbols(symbols)
    def entry = packages.computeIfAbsent(pkg) { [types: [:], test: true] }
    entry.test = entry.test && aar.test
    lib.ids.each { key, id ->
        def (t, name) = key.split('/')
        entry.types.computeIfAbsent(t) { [:] }[name] = "int $name = ${linked.ids[key] ?: '0'}"
    }
    lib.styleables.each { name, s ->
        def attrs = s.children.collect { child, index ->
            def old = s.values[index]
            def id = child.startsWith('android_') ? old : (linked.ids["attr/$child".toString()] ?: '0')
            [child: child, id: id]
        }.sort { Long.decode(it.id) }
        def fields = entry.types.computeIfAbsent('styleable') { [:] }
        fields[name] = "int[] $name = { ${attrs*.id.join(', ')} }"
        attrs.eachWithIndex { a, i -> fields["${name}_${a.child}".toString()] = "int ${name}_${a.child} = $i" }
    }
}
packages.each { pkg, entry ->
    def file = new File(entry.test ? testRoot : mainRoot, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.withWriter('UTF-8') { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        entry.types.each { t, fields ->
            w << "  public static final class $t {\n"
            fields.values().each { w << "    public static $it;\n" }
            w << "  }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(mainRoot.path)
project.addTestCompileSourceRoot(testRoot.path)

// 4. Robolectric reads the linked resources and the manifest from its test config.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.path.replace('\\', '/')}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path.replace('\\', '/')}
android_custom_package=$rPackage
"""
