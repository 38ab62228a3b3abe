# Called by Maven in generate-sources with the AARs' paths joined by ':'. Maven puts no AAR on a
# class path, so this unpacks each one's classes into target/classes, then makes R and the
# resource apk with Debian's aapt from the app's resources and the AARs'.
set -e
t=target
mkdir -p $t/classes $t/r $t/aar
res=
for a in $(echo "$1" | tr : ' '); do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:de.hdodenhof.circleimageview
javac -d $t/classes $(find $t/r -name R.java)
