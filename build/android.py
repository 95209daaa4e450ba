#!/usr/bin/env python3
"""Android steps of the Maven build (Gradle's Android plugin does not run here).

Takes the AARs that maven-dependency-plugin copied to TARGET/aar, and:
 - unzips each AAR's classes (classes.jar, libs/*.jar; with their .kotlin_module, which Kotlin needs to find
   top-level functions) into TARGET/classes, so they are on every class path;
 - copies each AAR's res/ with the aapt2-only forms rewritten for Debian's aapt 1;
 - runs aapt over src/main/res and the AAR resources: TARGET/resources.apk (loaded by Robolectric) and the R of
   the app packages;
 - writes each library's own R with the symbols of its R.txt and the merged ids.
Usage: build/android.py TARGET
"""
import glob, os, re, shutil, subprocess, sys, zipfile

API = 29  # the level of Debian's framework-res.apk
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ("se.synenia.media.reader", "se.synenia.media.reader.base")

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aars = sorted(glob.glob(os.path.join(target, "aar", "*.aar")))
libres = os.path.join(target, "aar-res")
rsrc = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")


def rewrite_values(text, name):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?', r'<attr \1', text)
    if "ColorStateListItem" in text:
        text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', text)
    return text


def copy_res(src, dst, macros):
    for d in sorted(os.listdir(src)):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > API:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s, t = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, t)
                continue
            text = open(s, encoding="utf-8").read()
            if d.startswith("values"):
                text = rewrite_values(text, f)
            elif d.startswith("layout"):
                text = re.sub(r'"@id/', '"@+id/', text)
            for k, v in macros.items():
                text = text.replace('"@macro/%s"' % k, '"%s"' % v).replace(">@macro/%s<" % k, ">%s<" % v)
            open(t, "w", encoding="utf-8").write(text)


def collect_macros(res):
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for k, v in re.findall(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[k] = v.strip()
    return macros


def strip_macros(dst):
    for f in glob.glob(os.path.join(dst, "values*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', "", text)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def read_rtxt(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    out = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


libs = []  # (package, R.txt symbols)
shutil.rmtree(libres, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
for aar in aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
            with z.open(jar) as j, zipfile.ZipFile(j) as jz:
                for n in jz.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF/") or n.endswith(".kotlin_module"):
                        jz.extract(n, classes)
        if any(n.startswith("res/") and not n.endswith("/") for n in names):
            tmp = os.path.join(target, "aar-x", name)
            shutil.rmtree(tmp, ignore_errors=True)
            z.extractall(tmp, [n for n in names if n.startswith("res/")])
            copy_res(os.path.join(tmp, "res"), os.path.join(libres, name), collect_macros(os.path.join(tmp, "res")))
            strip_macros(os.path.join(libres, name))
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if "R.txt" in names:
            rtxt = os.path.join(target, "aar-x", name + ".R.txt")
            os.makedirs(os.path.dirname(rtxt), exist_ok=True)
            open(rtxt, "wb").write(z.read("R.txt"))
            libs.append((package, read_rtxt(rtxt)))

shutil.rmtree(rsrc, ignore_errors=True)
os.makedirs(rsrc)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
       "-S", os.path.join(root, "src", "main", "res")]
for d in sorted(os.listdir(libres)):
    cmd += ["-S", os.path.join(libres, d, "")]
if os.path.isdir(os.path.join(root, "src", "main", "assets")):
    cmd += ["-A", os.path.join(root, "src", "main", "assets")]
cmd += ["-J", rsrc, "--extra-packages", ":".join(APP_PACKAGES[1:]), "--output-text-symbols", target,
        "-F", os.path.join(target, "resources.apk")]
subprocess.run(cmd, check=True)

merged = read_rtxt(os.path.join(target, "R.txt"))
by_package = {}
for package, symbols in libs:
    if package not in APP_PACKAGES:
        by_package.setdefault(package, {}).update(symbols)
for package, symbols in by_package.items():
    types = {}
    for (rtype, rname), (jtype, value) in sorted(symbols.items()):
        key = (rtype, rname)
        if key not in merged and rtype == "styleable":
            key = (rtype, rname.replace("_android_", "_"))
        if key in merged:
            value = merged[key][1]
        elif jtype == "int":
            value = "0"
        else:
            value = "{ }"
        types.setdefault(rtype, []).append("    public static %s %s = %s;" % (jtype, rname, value))
    body = "".join("  public static final class %s {\n%s\n  }\n" % (t, "\n".join(f)) for t, f in sorted(types.items()))
    out = os.path.join(rsrc, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w", encoding="utf-8").write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))
