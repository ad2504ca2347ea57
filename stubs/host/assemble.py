#!/usr/bin/env python3
"""Gathers bundles into a host install folder: assemble.py <install folder> <jar folder>...

Every jar is put into plugins/ as <symbolic name>_<version>.jar. Jars from Maven Central that have
no OSGi manifest get one that exports all their packages; commons-jxpath's imports of libraries
that the host lacks become optional. Writes an empty features/, configuration/ and the start
script `designer` beside them.
"""
import os, re, shutil, sys, zipfile

# names the workbench's CSS bundles ask for (HOST.md)
NAMES = {"batik-css": ("org.apache.batik.css", None), "xml-apis-ext": ("org.w3c.css.sac", "1.3.0")}


def read_manifest(text):
    headers, last = {}, None
    for line in text.replace("\r\n", "\n").split("\n"):
        if line.startswith(" ") and last:
            headers[last] += line[1:]
        elif ":" in line:
            last, value = line.split(":", 1)
            headers[last] = value.strip()
    return headers


def write_manifest(headers):
    out = []
    for key, value in headers.items():
        line = (key + ": " + value).encode("utf-8")
        out.append(line[:72])
        for i in range(72, len(line), 71):
            out.append(b" " + line[i:i + 71])
    return b"\r\n".join(out) + b"\r\n\r\n"


def split_clauses(header):
    clauses, depth, current = [], False, ""
    for c in header:
        if c == '"':
            depth = not depth
        if c == "," and not depth:
            clauses.append(current.strip())
            current = ""
        else:
            current += c
    return clauses + ([current.strip()] if current.strip() else [])


def osgi_version(text):
    m = re.match(r"(\d+)(?:\.(\d+))?(?:\.(\d+))?[.-]?(.*)", text)
    parts = [str(int(p or 0)) for p in m.group(1, 2, 3)]
    qualifier = re.sub(r"[^A-Za-z0-9_-]", "_", m.group(4))
    return ".".join(parts) + ("." + qualifier if qualifier else "")


def fix(jar):
    """Returns (symbolic name, version, new manifest bytes or None)."""
    with zipfile.ZipFile(jar) as z:
        names = z.namelist()
        headers = read_manifest(z.read("META-INF/MANIFEST.MF").decode("utf-8")) if "META-INF/MANIFEST.MF" in names else {}
    if "Bundle-SymbolicName" in headers:
        bsn = headers["Bundle-SymbolicName"].split(";")[0].strip()
        version = headers.get("Bundle-Version", "0.0.0")
        if bsn == "org.apache.commons.jxpath":
            imports = [c if "resolution:=" in c else c + ";resolution:=optional" for c in split_clauses(headers["Import-Package"])]
            headers["Import-Package"] = ",".join(imports)
            return bsn, version, write_manifest(headers)
        return bsn, version, None
    artifact, raw_version = re.match(r"(.+?)-(\d[^-]*(?:-[^-]*)?)\.jar$", os.path.basename(jar)).groups()
    bsn, export_version = NAMES.get(artifact, (artifact, None))
    version = osgi_version(raw_version)
    packages = sorted({n.rsplit("/", 1)[0].replace("/", ".") for n in names
                       if n.endswith(".class") and "/" in n and not n.startswith("META-INF")})
    headers.update({"Manifest-Version": "1.0", "Bundle-ManifestVersion": "2", "Bundle-SymbolicName": bsn,
                    "Bundle-Version": version, "DynamicImport-Package": "*"})
    if packages:
        headers["Export-Package"] = ",".join(p + ";version=\"" + (export_version or version) + "\"" for p in packages)
    return bsn, version, write_manifest(headers)


def main(install, sources):
    plugins = os.path.join(install, "plugins")
    shutil.rmtree(install, ignore_errors=True)
    for d in (plugins, os.path.join(install, "features"), os.path.join(install, "configuration")):
        os.makedirs(d)
    for source in sources:
        for name in sorted(os.listdir(source)):
            if not name.endswith(".jar"):
                continue
            jar = os.path.join(source, name)
            bsn, version, manifest = fix(jar)
            target = os.path.join(plugins, bsn + "_" + version + ".jar")
            if manifest is None:
                shutil.copyfile(jar, target)
                continue
            with zipfile.ZipFile(jar) as zin, zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as zout:
                zout.writestr("META-INF/MANIFEST.MF", manifest)
                for item in zin.infolist():
                    if item.filename != "META-INF/MANIFEST.MF" and not re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|EC)$", item.filename):
                        zout.writestr(item, zin.read(item.filename))
    script = os.path.join(install, "designer")
    shutil.copyfile(os.path.join(os.path.dirname(os.path.abspath(__file__)), "designer.sh"), script)
    os.chmod(script, 0o755)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2:])
