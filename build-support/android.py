#!/usr/bin/env python3
"""Does for the Maven build what the Android Gradle plugin would do for AARs and resources.

Run by maven-antrun in generate-sources, with the build directory as its argument:
- unzips the classes of each main AAR (target/aar/main) into target/classes, and of each
  test-only AAR (target/aar/all less main) into target/test-classes;
- links src/main/res with the AARs' resources through Debian's aapt into target/resources.ap_
  (read by Robolectric) and target/R.txt, and checks that R.txt keeps the ids of R.java;
- writes one R class per library package into target/generated-sources/android.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.weldalia.monitor"
NEWER_MANIFEST_ATTRS = ("dataExtractionRules", "enableOnBackInvokedCallback", "localeConfig", "usesPermissionFlags")


def extract_aar(aar, work, classes_dir):
    """Unzips one AAR into work/<name> and its jars into classes_dir; returns the unzipped folder."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.startswith("META-INF/versions/") or entry.endswith("/"):
                        continue
                    # Kotlin finds top-level functions through the .kotlin_module files.
                    if entry.endswith((".class", ".kotlin_module")) or entry.startswith("META-INF/services/"):
                        z.extract(entry, classes_dir)
    return out


def manifest_package(folder):
    path = os.path.join(folder, "AndroidManifest.xml")
    if not os.path.isfile(path):
        return None
    match = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return match.group(1) if match else None


def copy_res_for_aapt(src, dst):
    """Copies a library's res folder with the edits aapt v1 and API 29's framework need."""
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    for folder, _, files in os.walk(dst):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', fixed)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def read_symbols(path):
    """Reads an R.txt into {(type, name): (kind, value)}."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            kind, rtype, name, value = parts
            symbols[(rtype, name)] = (kind, value)
    return symbols


def write_library_r(package, own, merged, out_root):
    types = {}
    for (rtype, name), (kind, _) in own.items():
        kind_value = merged.get((rtype, name))
        if kind == "int[]":
            value = kind_value[1] if kind_value else "{ }"
            types.setdefault(rtype, []).append(f"public static final int[] {name} = {value};")
        else:
            value = kind_value[1] if kind_value else "0"
            types.setdefault(rtype, []).append(f"public static final int {name} = {value};")
    lines = [f"package {package};", "", "public final class R {"]
    for rtype in sorted(types):
        lines.append(f"  public static final class {rtype} {{")
        lines += ["    " + entry for entry in sorted(types[rtype])]
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_root, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def check_app_ids(merged):
    """R.java is hand-written; public.xml pins its ids, and aapt must have kept every one."""
    source = open(os.path.join(ROOT, "src/main/java/com/weldalia/monitor/R.java"), encoding="utf-8").read()
    for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", source, re.S):
        for name, value in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+);", block.group(2)):
            linked = merged.get((block.group(1), name))
            if linked is None or int(linked[1], 16) != int(value, 16):
                sys.exit(f"aapt gave R.{block.group(1)}.{name} {linked} where R.java has {value}")


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    work = os.path.join(TARGET, "aar-unpacked")
    for d in (classes, test_classes, work):
        os.makedirs(d, exist_ok=True)

    main_dir = os.path.join(TARGET, "aar", "main")
    all_dir = os.path.join(TARGET, "aar", "all")
    main_aars = sorted(f for f in os.listdir(main_dir) if f.endswith(".aar"))
    test_aars = sorted(f for f in os.listdir(all_dir) if f.endswith(".aar") and f not in main_aars)

    libraries = []
    for aar in main_aars:
        folder = extract_aar(os.path.join(main_dir, aar), work, classes)
        libraries.append(folder)
    for aar in test_aars:
        extract_aar(os.path.join(all_dir, aar), work, test_classes)

    aapt_dir = os.path.join(TARGET, "aapt")
    shutil.rmtree(aapt_dir, ignore_errors=True)
    os.makedirs(aapt_dir)
    manifest = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    for attr in NEWER_MANIFEST_ATTRS:
        manifest = re.sub(r'\s*android:%s="[^"]*"' % attr, "", manifest)
    open(os.path.join(aapt_dir, "AndroidManifest.xml"), "w", encoding="utf-8").write(manifest)

    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(aapt_dir, "AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
    for folder in libraries:
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            copy = os.path.join(aapt_dir, "res", os.path.basename(folder))
            copy_res_for_aapt(res, copy)
            command += ["-S", copy]
    scratch = os.path.join(aapt_dir, "gen")
    os.makedirs(scratch)
    command += ["-I", FRAMEWORK, "--min-sdk-version", "26", "--target-sdk-version", "35",
                "-F", os.path.join(TARGET, "resources.ap_"), "-J", scratch, "--output-text-symbols", TARGET]
    subprocess.run(command, check=True)

    merged = read_symbols(os.path.join(TARGET, "R.txt"))
    check_app_ids(merged)

    generated = os.path.join(TARGET, "generated-sources", "android")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    by_package = {}
    for folder in libraries:
        package = manifest_package(folder)
        r_txt = os.path.join(folder, "R.txt")
        if package and package != APP_PACKAGE and os.path.isfile(r_txt):
            by_package.setdefault(package, {}).update(read_symbols(r_txt))
    for package, own in sorted(by_package.items()):
        write_library_r(package, own, merged, generated)


if __name__ == "__main__":
    main()
