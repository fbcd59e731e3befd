#!/usr/bin/env python3
"""Writes res/values/public.xml for aapt: every resource of the committed R.java that one of the
resource folders defines keeps the id that R.java gives it.

usage: public_xml.py R.java OUT.xml RES_DIR [RES_DIR ...]   (a "-S" among the folders is skipped)
"""
import os
import re
import sys

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
              'plurals': 'plurals', 'attr': 'attr', 'drawable': 'drawable'}


def committed_ids(r_java):
    ids, kind = {}, None
    for line in open(r_java, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'public static int (\w+)=(0x[0-9a-fA-F]+);', line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def defined(res_dirs):
    found = {}  # (type, R name) -> name as written in the resources
    for res in res_dirs:
        if not os.path.isdir(res):
            continue
        for folder in os.listdir(res):
            kind = folder.split('-')[0]
            path = os.path.join(res, folder)
            for name in os.listdir(path):
                text = None
                if name.endswith('.xml'):
                    text = open(os.path.join(path, name), encoding='utf-8', errors='replace').read()
                    for ident in re.findall(r'@\+id/([\w.]+)', text):
                        found[('id', ident)] = ident
                if kind == 'values':
                    if name == 'public.xml':
                        continue
                    for tag, attrs in re.findall(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text or ''):
                        m = re.search(r'\bname="([^"]+)"', attrs)
                        if not m:
                            continue
                        t = re.search(r'\btype="([^"]+)"', attrs)
                        rtype = t.group(1) if tag == 'item' and t else VALUE_TAGS.get(tag)
                        if rtype:
                            found[(rtype, m.group(1).replace('.', '_'))] = m.group(1)
                else:
                    base = name.split('.')[0]
                    found[(kind, base)] = base
    return found


def main():
    r_java, out, dirs = sys.argv[1], sys.argv[2], [d for d in sys.argv[3:] if d != '-S']
    ids, found = committed_ids(r_java), defined(dirs)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, rname), value in sorted(ids.items(), key=lambda item: item[1]):
        if (kind, rname) in found:
            lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, found[(kind, rname)], value))
    lines.append('</resources>')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    main()
