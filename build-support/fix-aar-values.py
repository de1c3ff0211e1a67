"""Makes an AAR's res/values/values.xml readable by Debian's aapt 10 (the build's own unpacked copy only):
repeated <attr> declarations in one styleable are dropped, a format on a framework (android:) attr in a
styleable is dropped, and <id name=".."/> is written as <item type="id" name=".."/>."""
import re, sys
path = sys.argv[1]
text = open(path, encoding='utf-8').read()
def styleable(m):
    seen = set()
    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen and a.group(0).endswith('/>'):
            return ''
        seen.add(name)
        return re.sub(r'\s*format="[^"]*"', '', a.group(0)) if name.startswith('android:') else a.group(0)
    return re.sub(r'<attr\b[^>]*>', attr, m.group(0))
new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)
new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
if new != text:
    open(path, 'w', encoding='utf-8').write(new)
