#!/usr/bin/env python3
"""Rewrite AAPT2-era library values XML so Debian's aapt v1 (and API-29 framework-res) accept it.
usage: aar_res_filter.py <res-dir>...   (edits files in place; run on copies)"""
import re, sys, pathlib
DROP_ANDROID_ATTRS = sys.argv[1].split(',') if sys.argv[1].startswith('-attrs=') else None
NEW_FW_ATTRS = ['lStar']  # android: attrs missing from framework-res 29
def fix(text):
    o = text
    # <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # framework attrs re-declared with a format inside a styleable: aapt v1 says "already been defined"
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    # <dimen>30%</dimen> (fraction in a dimen) is aapt2-only
    text = re.sub(r'<dimen name="([^"]+)">\s*([-0-9.]+%p?)\s*</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    # <macro> is aapt2-only (references were expanded below)
    text = re.sub(r'\s*<macro\b[^>]*?(/>|>.*?</macro>)', '', text, flags=re.S)
    for a in NEW_FW_ATTRS:
        text = re.sub(r'\s*<attr name="android:%s"\s*/>' % a, '', text)
        text = re.sub(r'\s*<item name="android:%s">.*?</item>' % a, '', text, flags=re.S)
    # duplicate <attr name="android:x"/> inside one declare-styleable
    def dedupe(m):
        seen = set(); out = []
        for line in re.split(r'(?=<attr\b)', m.group(0)):
            mm = re.match(r'<attr name="([^"]+)"\s*/>', line)
            if mm and mm.group(1) in seen:
                line = line[mm.end():]
            elif mm: seen.add(mm.group(1))
            out.append(line)
        return ''.join(out)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, text, flags=re.S)
    return text if text != o else None
n = 0
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
import shutil
MAX_API = 29  # Debian's framework-res.apk is Android 10 (API 29)
for root in sys.argv[1:]:
    root = pathlib.Path(root)
    for d in list(root.iterdir()):  # resource dirs for API 30+ reference framework resources aapt cannot see
        m = re.search(r'-v(\d+)(?:-|$)', d.name)
        if m and int(m.group(1)) > MAX_API: shutil.rmtree(d); n += 1
        elif d.name.split('-')[0] == 'navigation': shutil.rmtree(d); n += 1  # aapt v1 has no navigation type
    macros = {}
    for f in root.glob('values*/*.xml'):
        t = f.read_text(encoding='utf-8')
        if '<macro' in t: macros.update((m.group(1), m.group(2).strip()) for m in MACRO.finditer(t))
    for f in root.glob('*/*.xml'):
        t = f.read_text(encoding='utf-8'); o = t
        if macros and '@macro/' in t:  # expand @macro/x (aapt2-only) to its value
            for _ in range(5):
                t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
        if f.parent.name.startswith('layout'):  # aapt v1 needs @+id for ids declared later in the file
            t = re.sub(r'"@id/', '"@+id/', t)
        if t != o: f.write_text(t, encoding='utf-8'); n += 1
    for f in root.glob('values*/*.xml'):
        t = f.read_text(encoding='utf-8'); r = fix(t)
        if r is not None: f.write_text(r, encoding='utf-8'); n += 1
# the old support library (com.android.support.*) declares attrs again that androidx core declares, some in another
# format (aapt v1: "already defined with incompatible format"): its copies of those become references to androidx's
ATTR = re.compile(r'<attr\s+(?:format="[^"]*"\s+)?name="([^":]+)"(?:\s+format="[^"]*")?\s*(/>|>.*?</attr>)', re.S)
OLD_SUPPORT = [pathlib.Path(r) for r in sys.argv[1:] if pathlib.Path(r).name.startswith('com.android.support.')]
defined = set()
for root in sys.argv[1:]:
    if pathlib.Path(root) in OLD_SUPPORT: continue
    for f in pathlib.Path(root).glob('values*/*.xml'):
        defined.update(m.group(1) for m in ATTR.finditer(f.read_text(encoding='utf-8')) if m.group(2) != '/>' or 'format=' in m.group(0))
for root in OLD_SUPPORT:
    for f in root.glob('values*/*.xml'):
        t = f.read_text(encoding='utf-8')
        r = ATTR.sub(lambda m: '<attr name="%s"/>' % m.group(1) if m.group(1) in defined else m.group(0), t)
        if r != t: f.write_text(r, encoding='utf-8'); n += 1
print(f'aar_res_filter: rewrote {n} files', file=sys.stderr)
