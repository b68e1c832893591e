#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path and makes
R and the resource APK with Debian's aapt (v1).

Maven copies the main AARs to target/aar and androidx.test's to target/aar-test. Their classes go
to target/classes and target/test-classes; their res/ folders are rewritten where aapt v1 can't
read current library resources; then one aapt call makes R for the app and every library
(target/generated-sources/r) and target/resources.apk, which Robolectric reads.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, classes_dir):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            path = os.path.join(TARGET, "tmp.jar")
            with open(path, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(path) as j:
                j.extractall(classes_dir, [n for n in j.namelist() if not n.startswith("META-INF/")])
            os.remove(path)


def rewrite_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    # android:lStar is API 31: a local float attr android_lStar keeps the R field name core's classes read.
    text = text.replace('"android:lStar"', '"android_lStar" format="float"')
    # A framework attr inside a styleable takes no format in aapt v1.
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r"<macro\s+name=\"[^\"]+\">[^<]*</macro>", "", text)
    return text


def copy_res(src, dst, macros):
    for folder in os.listdir(src):
        version = re.search(r"-v(\d+)$", folder)
        if version and int(version.group(1)) >= 30:
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = rewrite_values(text)
            text = text.replace('"@id/', '"@+id/')
            text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    for aar in glob.glob(os.path.join(TARGET, "aar-test", "*.aar")):
        unpack_classes(aar, os.path.join(TARGET, "test-classes"))
    res_dirs, packages, macros = [], [], {}
    unpacked = os.path.join(TARGET, "aar-res")
    shutil.rmtree(unpacked, ignore_errors=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            members = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if members:
                z.extractall(os.path.join(unpacked, name, "raw"), members)
        packages.append(package)
        if members:
            res_dirs.append((os.path.join(unpacked, name, "raw", "res"), os.path.join(unpacked, name, "res")))
    for src, _ in res_dirs:
        for path in glob.glob(os.path.join(src, "values*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                macros.update(re.findall(r"<macro\s+name=\"([^\"]+)\">([^<]*)</macro>", f.read()))
    for src, dst in res_dirs:
        copy_res(src, dst, macros)
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "-J", gen, "-F", os.path.join(TARGET, "resources.apk"),
               "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for _, dst in res_dirs:
        command += ["-S", dst]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main()
