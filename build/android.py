#!/usr/bin/env python3
"""Build step for the Android parts Maven can't handle (see README).

Usage: android.py TARGET_DIR FRAMEWORK_RES_APK
Unzips each AAR that Maven copied to TARGET_DIR/aars: its classes go to TARGET_DIR/classes (test-only
libraries to TARGET_DIR/test-classes), its res/ is rewritten for Debian's aapt 1. One aapt run then
writes R for the app and every library package and the resource table, and Robolectric's
test_config.properties points at them.
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
main = os.path.join(root, 'src', 'main')
manifest = os.path.join(main, 'AndroidManifest.xml')
res_root = os.path.join(target, 'aar-res')
shutil.rmtree(res_root, ignore_errors=True)

packages, res_dirs = [], []
for aar in sorted(os.listdir(os.path.join(target, 'aars'))):
    name = aar[:-len('.aar')]
    with zipfile.ZipFile(os.path.join(target, 'aars', aar)) as z:
        if 'classes.jar' in z.namelist():
            classes = os.path.join(target, 'test-classes' if name.startswith('androidx.test.') else 'classes')
            jar = os.path.join(target, 'aar-jars', name + '.jar')
            os.makedirs(os.path.dirname(jar), exist_ok=True)
            with open(jar, 'wb') as f:
                f.write(z.read('classes.jar'))
            with zipfile.ZipFile(jar) as j:
                j.extractall(classes, [n for n in j.namelist() if n.endswith('.class')])
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res:
            continue
        packages.append(package)
        res_dir = os.path.join(res_root, name)
        res_dirs.append(res_dir)
        for n in res:
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                if n.startswith('res/values'):
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                elif n.startswith('res/layout'):
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode('utf-8')
            path = os.path.join(res_dir, n[len('res/'):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)

r_dir = os.path.join(target, 'generated-sources', 'r')
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
assets = os.path.join(main, 'assets')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', os.path.join(main, 'res')]
for d in res_dirs:
    command += ['-S', d]
command += ['--extra-packages', ':'.join(sorted(set(packages))), '-I', framework, '-J', r_dir, '-F', apk]
if os.path.isdir(assets):
    command += ['-A', assets]
subprocess.run(command, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
            'android_custom_package=com.selmeza.navigator\n' % (apk, manifest, assets))
