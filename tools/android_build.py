#!/usr/bin/env python3
"""Android steps of the Maven build (no Android Gradle plugin here).

main: unpacks the AARs' classes into the class path, rewrites their resources into forms that
      Debian's aapt 10 reads, runs aapt (R classes, compiled resources for Robolectric), writes
      BuildConfig, and builds the native engine stand-in with gcc.
test: unpacks the test-only AARs' classes into the test class path.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

mode, build = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aars, dest):
    os.makedirs(dest, exist_ok=True)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                        for e in j.namelist():
                            if not e.endswith('/') and not re.match(r'META-INF/.*\.(SF|RSA|DSA)$', e):
                                j.extract(e, dest)


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr [^>]*name="([^"]+)"', line)
            if a and a.group(1) in seen and line.rstrip().endswith('/>'):
                continue
            if a:
                seen.add(a.group(1))
                if a.group(1).startswith('android:'):
                    line = re.sub(r'\s+format="[^"]*"', '', line)
            out.append(line)
        return '\n'.join(out)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    return re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)


def library_res(aars, dest):
    """Copies each AAR's res into dest/<name>, rewritten; returns the res dirs and the packages."""
    macros, dirs, packages = {}, [], []
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith('res/values') and n.endswith('.xml'):
                    for k, v in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', z.read(n).decode(), re.S):
                        macros[k] = v.strip()
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(dest, name)
        with zipfile.ZipFile(aar) as z:
            names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            m = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml'))
            if m:
                packages.append(m.group(1).decode())
            if not names:
                continue
            for n in names:
                data = z.read(n)
                if n.endswith('.xml'):
                    data = fix_values(data.decode(), macros).encode()
                os.makedirs(os.path.dirname(os.path.join(out, n)), exist_ok=True)
                open(os.path.join(out, n), 'wb').write(data)
        dirs.append(os.path.join(out, 'res'))
    # ids that layouts name before (or without) declaring them
    ids = set()
    for f in glob.glob(os.path.join(dest, '*/res/*/*.xml')):
        ids.update(re.findall(r'@\+?id/(\w+)', open(f, encoding='utf-8').read()))
    os.makedirs(os.path.join(dest, 'ids/res/values'))
    open(os.path.join(dest, 'ids/res/values/ids.xml'), 'w').write(
        '<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
    return dirs + [os.path.join(dest, 'ids/res')], packages


def lstar_package(dest):
    """android:lStar (API 31) is missing from aapt's API 29 framework: a tiny 'android' package adds it."""
    os.makedirs(os.path.join(dest, 'res/values'), exist_ok=True)
    open(os.path.join(dest, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(dest, 'res/values/attrs.xml'), 'w').write(
        '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(dest, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(dest, 'AndroidManifest.xml'),
                    '-S', os.path.join(dest, 'res'), '-F', apk], check=True)
    return apk


def main():
    aars = sorted(glob.glob(os.path.join(build, 'aars/main/*.aar')))
    unpack_classes(aars, os.path.join(build, 'classes'))
    libres = os.path.join(build, 'aar-res')
    shutil.rmtree(libres, ignore_errors=True)
    dirs, packages = library_res(aars, libres)
    gen = os.path.join(build, 'generated-sources/android')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    own = ['com.quanevo.abtests', 'com.zoho.desk.platform.sdk.view', 'com.zoho.desk.asap.common']
    extra = sorted(set(packages + own) - {'com.quanevo.cc5'})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(root, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(root, 'src/main/res'), '-S', os.path.join(root, 'stubs/res')]
    for d in dirs:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(root, 'src/main/assets')):
        cmd += ['-A', os.path.join(root, 'src/main/assets')]
    cmd += ['-I', FRAMEWORK, '-I', lstar_package(os.path.join(build, 'lstar')), '-J', gen, '--extra-packages', ':'.join(extra),
            '-F', os.path.join(build, 'resources.ap_'), '--max-res-version', '29']
    r = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in (r.stdout + r.stderr).splitlines() if 'skipping' not in l and l.strip()]
    if r.returncode:
        sys.exit('aapt failed:\n' + '\n'.join(errors))
    bc = os.path.join(gen, 'com/quanevo/cc5')
    open(os.path.join(bc, 'BuildConfig.java'), 'w').write(
        'package com.quanevo.cc5;\n\npublic final class BuildConfig {\n'
        '    public static final boolean DEBUG = true;\n'
        '    public static final String APPLICATION_ID = "com.quanevo.cc5";\n'
        '    public static final int VERSION_CODE = 2381;\n'
        '    public static final String VERSION_NAME = "2.1.381";\n'
        '    public static final String[] APP_LOVIN_MAX_REWARDED_AD_UNIT = {"rewarded-unit-1", "rewarded-unit-2"};\n'
        '}\n')
    sources = sorted(glob.glob(os.path.join(root, 'stubs/native/*.c')))
    if sources:
        java = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
        os.makedirs(os.path.join(build, 'native'), exist_ok=True)
        subprocess.run(['gcc', '-shared', '-fPIC', '-O1', '-I', java + '/include', '-I', java + '/include/linux',
                        '-o', os.path.join(build, 'native/libgame.so')] + sources, check=True)


if mode == 'main':
    main()
else:
    main_names = {os.path.basename(a) for a in glob.glob(os.path.join(build, 'aars/main/*.aar'))}
    tests = [a for a in sorted(glob.glob(os.path.join(build, 'aars/test/*.aar'))) if os.path.basename(a) not in main_names]
    unpack_classes(tests, os.path.join(build, 'test-classes'))
