#!/usr/bin/env python3
"""Does the Android build's part that Maven can't: unpacks each AAR's classes onto the class
path, links the app's and the libraries' resources with aapt into R classes and a resource apk,
and tells Robolectric where the manifest and that apk are.

Usage: android_resources.py TARGET_DIR LINK_JAR
"""
import os, re, shutil, subprocess, sys, zipfile

target, link_jar = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
work = os.path.join(target, "aar")
app_res = os.path.join(base, "src", "main", "res")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
# androidx/cardview/R.java ships with the sources and keeps its own numbers
SKIP_R = {"androidx.cardview", "apps.syrupy.photocompress"}


def aar_list(name):
    path = os.path.join(target, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as j:
                    for member in j.namelist():
                        if member.upper().startswith("META-INF/") and not member.endswith(".kotlin_module"):
                            continue
                        j.extract(member, dest)


def fix_values(text, macros):
    """Rewrites aapt2-only forms that aapt v1 rejects, dropping nothing."""
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), m.group(0))
    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    for _ in range(10):
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    return text


def copy_res(src, dest, macros, ids):
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dest, rel, f)
            if f.endswith(".xml"):
                text = open(s, encoding="utf-8").read()
                ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", text))
                text = fix_values(text, macros) if rel.startswith("values") else inline_macros(text, macros)
                open(d, "w", encoding="utf-8").write(text)
            else:
                shutil.copyfile(s, d)


def main():
    main_aars = aar_list("aars-main.txt")
    test_aars = [a for a in aar_list("aars-test.txt") if a not in main_aars]
    for aars, dest in ((main_aars, "classes"), (test_aars, "test-classes")):
        for aar in aars:
            stamp = os.path.join(work, "unpacked", os.path.basename(aar))
            if not os.path.exists(stamp):
                unpack_classes(aar, os.path.join(target, dest))
                os.makedirs(os.path.dirname(stamp), exist_ok=True)
                open(stamp, "w").close()

    macros, packages, raw = {}, [], []
    for aar in main_aars:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            if pkg not in packages:
                packages.append(pkg)
            if any(n.startswith("res/") for n in names):
                out = os.path.join(work, "raw", os.path.basename(aar))
                if not os.path.isdir(out):
                    z.extractall(out, [n for n in names if n.startswith("res/")])
                raw.append(os.path.join(out, "res"))
    for res in raw:
        for root, _, files in os.walk(res):
            if os.path.basename(root).startswith("values"):
                for f in files:
                    for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(os.path.join(root, f), encoding="utf-8").read(), re.S):
                        macros[m.group(1)] = m.group(2).strip()

    ids = set()
    fixed_dirs = []
    fixed_root = os.path.join(work, "res")
    shutil.rmtree(fixed_root, ignore_errors=True)
    for i, res in enumerate(raw):
        dest = os.path.join(fixed_root, "%02d" % i)
        copy_res(res, dest, macros, ids)
        fixed_dirs.append(dest)
    for root, _, files in os.walk(app_res):
        for f in files:
            if f.endswith(".xml"):
                ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", open(os.path.join(root, f), encoding="utf-8").read()))
    ids_dir = os.path.join(fixed_root, "ids", "values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "photocompress.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--min-sdk-version", "21",
           "--target-sdk-version", "34", "-M", manifest, "-I", link_jar, "-J", gen, "-F", apk,
           "--custom-package", "apps.syrupy.photocompress",
           "--extra-packages", ":".join(p for p in packages if p not in SKIP_R), "-S", app_res]
    for d in fixed_dirs + [os.path.dirname(ids_dir)]:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=apps.syrupy.photocompress\n"
                % (manifest, apk))


main()
