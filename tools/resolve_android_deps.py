#!/usr/bin/env python3
"""DEV-TIME ONLY: writes the flattened Android dependency closure into pom.xml.

Maven cannot resolve the Gradle-written androidx POMs itself (strict versions arrive as conflicting
hard ranges, AARs are referenced as jars, Kotlin-multiplatform roots only redirect to -android/-jvm).
This resolves the graph the way Gradle would (highest version wins, groups that release together are
aligned, multiplatform roots dropped) and writes one <dependency> per artifact with its real <type>
and scope and a *:* exclusion between the "BEGIN flattened" and "END flattened" comments of the pom.
POMs are fetched with Maven itself (dependency:resolve of type pom) into the local repository.

Usage: (cd tools && python3 resolve_android_deps.py android-roots.txt ../pom.xml)
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
ALIGNED = [r"androidx\.compose\.(ui|foundation|animation|runtime|material)$", r"androidx\.lifecycle$",
           r"androidx\.navigation$", r"androidx\.activity$", r"androidx\.room$", r"androidx\.work$",
           r"androidx\.savedstate$", r"org\.jetbrains\.kotlinx:kotlinx-coroutines", r"org\.jetbrains\.kotlin:kotlin-stdlib"]


def vkey(v):
    return [(0, int(p), "") if p.isdigit() else (1, 0, p) for p in re.split(r"[.\-]", v)]


def align_key(g, a):
    for pat in ALIGNED:
        if re.match(pat, g) or re.match(pat, g + ":" + a):
            return pat
    return None


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(gavs):
    """Downloads the POMs of gavs with one Maven run (one by one when the batch fails)."""
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing:
        return
    def run(batch):
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       f"</exclusion></exclusions></dependency>" for g, a, v in batch)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write(f"<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>tmp</artifactId>"
                        f"<version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
            return subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                                  capture_output=True, text=True).returncode == 0
    if not run(missing):
        for x in missing:
            if not run([x]):
                print("cannot fetch", ":".join(x), file=sys.stderr)


def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def read_pom(g, a, v):
    """-> (packaging, [(g, a, version)]) for compile/runtime, non-optional dependencies."""
    root = ET.parse(pom_path(g, a, v)).getroot()
    props = {"project.version": v, "project.groupId": g, "pom.version": v}
    pe = root.find(NS + "properties")
    if pe is not None:
        for p in pe:
            props[p.tag.replace(NS, "")] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s) if s else s
    managed = {}
    for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        managed[(sub(text(d, "groupId")), sub(text(d, "artifactId")))] = sub(text(d, "version"))
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        if (text(d, "scope") or "compile") not in ("compile", "runtime") or text(d, "optional") == "true":
            continue
        dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
        dv = sub(text(d, "version")) or managed.get((dg, da))
        if not dv or "$" in dv:
            sys.exit(f"{g}:{a}:{v}: no version for {dg}:{da}")
        m = re.match(r"^[\[(]([^,\])]*)", dv)  # [x], [x,x], [x,) -> x
        deps.append((dg, da, m.group(1) if m else dv))
    return sub(text(root, "packaging")) or "jar", deps


def main(roots_file, pom_file):
    roots = []
    for line in open(roots_file):
        line = line.split("#")[0].split()
        if line:
            roots.append((line[0], tuple(line[1].split(":"))))
    requested = {}  # (g, a) -> set of versions
    for _, (g, a, v) in roots:
        requested.setdefault((g, a), set()).add(v)
    info = {}
    while True:
        sel = {}
        groups = {}
        for (g, a), vs in requested.items():
            sel[(g, a)] = max(vs, key=vkey)
            k = align_key(g, a)
            if k:
                groups[k] = max([groups.get(k, "0"), sel[(g, a)]], key=vkey)
        for (g, a) in sel:
            k = align_key(g, a)
            if k:
                sel[(g, a)] = groups[k]
        # walk from the roots through the selected versions
        todo = [(g, a) for _, (g, a, _v) in roots]
        seen = set()
        need = []
        while todo:
            ga = todo.pop()
            if ga in seen:
                continue
            seen.add(ga)
            gav = (ga[0], ga[1], sel[ga])
            if gav not in info:
                if not os.path.exists(pom_path(*gav)):
                    need.append(gav)
                    continue
                info[gav] = read_pom(*gav)
            for dg, da, dv in info[gav][1]:
                if dv not in requested.setdefault((dg, da), set()):
                    requested[(dg, da)].add(dv)
                    need.append(None)  # a new request: select again
                if (dg, da) in sel:
                    todo.append((dg, da))
                else:
                    need.append(None)
        real = [x for x in need if x]
        if real:
            fetch(real)
            for x in real:
                if not os.path.exists(pom_path(*x)):
                    sys.exit("missing POM " + ":".join(x))
        if not need:
            break
    # final graph: main = reachable from main roots; the rest reachable from test roots is test
    def closure(rs):
        out, todo = [], list(rs)
        while todo:
            ga = todo.pop()
            if ga in out:
                continue
            out.append(ga)
            todo += [(dg, da) for dg, da, _ in info[(ga[0], ga[1], sel[ga])][1]]
        return out
    main_set = closure([(g, a) for s, (g, a, _) in roots if s == "main"])
    all_set = closure([(g, a) for _, (g, a, _) in roots])
    lines = []
    for ga in sorted(all_set):
        g, a = ga
        v = sel[ga]
        packaging, deps = info[(g, a, v)]
        redirect = any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _ in deps)
        if redirect or packaging == "pom":
            continue
        typ = "aar" if packaging == "aar" else "jar"
        scope = "" if ga in main_set else "\n      <scope>test</scope>"
        lines.append(f"""    <dependency>
      <groupId>{g}</groupId>
      <artifactId>{a}</artifactId>
      <version>{v}</version>
      <type>{typ}</type>{scope}
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>
    </dependency>""")
    for s, (g, a, v) in roots:
        if sel[(g, a)] != v:
            print(f"note: root {g}:{a}:{v} resolved to {sel[(g, a)]}", file=sys.stderr)
    pom = open(pom_file).read()
    begin, end = "<!-- BEGIN flattened", "<!-- END flattened"
    i, j = pom.index(begin), pom.index(end)
    i = pom.index("\n", i) + 1
    j = pom.rindex("\n", 0, j) + 1
    open(pom_file, "w").write(pom[:i] + "\n".join(lines) + "\n" + pom[j:])
    print(f"{len(lines)} dependencies written to {pom_file}")


if __name__ == "__main__":
    main(*sys.argv[1:3])
